/*
 * Builds the bookshelf screen. It collects the view model's flows into Compose state and also
 * keeps state that only this screen uses: sort and view mode, the selected book paths, and which
 * dialog is open. It hands both kinds of state to the drawer, the top bar and the shelf content,
 * and those children change the state through callbacks. Three activity result launchers bring
 * results back: a PDF to import, the answer to the storage permission request, and a chosen
 * document tree. Each dialog is drawn only while its flag or pending object is set. Confirming or
 * dismissing a dialog clears that state again, which closes it.
 */
package com.example.pdfcomics.ui.bookshelf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.example.pdfcomics.R
import com.example.pdfcomics.core.scan.DocumentTreePdfScanner
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.ui.favorites.FavoriteGalleryDialog
import kotlinx.coroutines.launch

/**
 * The bookshelf: top bar (drawer, search, import, shelf menu, selection actions), the shelf
 * content, the main menu drawer and the dialogs. All state lives here and is handed to the pieces.
 */
@Composable
fun BookshelfScreen(
    viewModel: BookshelfViewModel,
    onOpenBook: (String) -> Unit,
    onShowOnboarding: () -> Unit,
) {
    // The context is used for string lookups, the permission check, the content resolver when
    // keeping folder access, and finishing the activity from the drawer.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Each flow becomes a State whose .value is read during composition, so a new emission from
    // the view model recomposes the parts that read it.
    val uiState = viewModel.uiState.collectAsState()
    val items = viewModel.shelfItems.collectAsState()
    val shelves = viewModel.shelves.collectAsState()
    val currentShelfId = viewModel.currentShelfId.collectAsState()
    val currentShelfName = viewModel.currentShelfName.collectAsState()
    val settings = viewModel.readerSettings.collectAsState()
    val pdfSearch = viewModel.pdfSearch.collectAsState()

    // Sort and view mode use rememberSaveable, so they survive the activity being recreated. The
    // selection and dialog flags below use plain remember, so they start empty again after a
    // recreation.
    val sortMode = rememberSaveable { mutableStateOf(ShelfSortMode.NameAsc) }
    val viewMode = rememberSaveable { mutableStateOf(ShelfViewMode.Shelf) }
    // Holds the paths of the selected books. Because it is a snapshot list, adding or removing a
    // path recomposes every cover that shows a checkbox.
    val selectedPaths = remember { mutableStateListOf<String>() }
    val selectionMode = remember { mutableStateOf(false) }
    // While this is non-null the rename dialog further down is shown for that book. The book and
    // renameBookText are both handed to BookshelfContent, which can start the rename.
    val bookPendingRename = remember { mutableStateOf<ComicBook?>(null) }
    val renameBookText = remember { mutableStateOf("") }
    val showShelfMenu = remember { mutableStateOf(false) }
    // Setting a shelf here opens the rename dialog for it. That dialog's extra button moves the
    // same shelf into shelfPendingDelete, which shows the delete confirmation.
    val shelfPendingManage = remember { mutableStateOf<ComicFolder?>(null) }
    val shelfPendingDelete = remember { mutableStateOf<ComicFolder?>(null) }
    val createShelfText = remember { mutableStateOf("") }
    val showCreateShelfDialog = remember { mutableStateOf(false) }
    val showMoveToShelfDialog = remember { mutableStateOf(false) }
    val showBatchDeleteDialog = remember { mutableStateOf(false) }
    val showPdfSearchDialog = remember { mutableStateOf(false) }
    val showFavorites = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // Records which setting the next folder pick is for. It is saveable so the choice is still
    // there if the activity is recreated while the system picker covers it.
    val folderPickTarget = rememberSaveable { mutableStateOf(FolderPickTarget.Bookshelf) }

    // The list is sorted again only when the items or the sort mode change. The mode picks the
    // comparator, and the sorted result is what the grid and list views receive.
    val sortedItems = remember(items.value, sortMode.value) {
        items.value.sortedWith(
            when (sortMode.value) {
                ShelfSortMode.NameAsc -> ByDisplayNameAscending()
                ShelfSortMode.NameDesc -> ByDisplayNameDescending()
                ShelfSortMode.Recent -> BySortKeyDescending()
            }
        )
    }

    // Leaving selection mode also empties the selection, so the next long press starts from
    // nothing. This is called after a batch delete and after a move.
    val exitSelectionMode = {
        selectionMode.value = false
        selectedPaths.clear()
    }

    // A null uri means the picker was cancelled, so nothing is imported.
    val openPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importFromUri(uri)
    }
    // Scanning goes on after a refusal too: the chosen bookshelf folder needs no storage permission,
    // and a scan that finds nothing offers to pick one.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) scope.launch { showPermissionSnackbar(snackbarHostState, context) }
        viewModel.scanLocal()
    }
    // A null uri here also means the picker was cancelled; in that case no permission is taken and
    // no setting changes.
    val folderPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Taking a persistable grant keeps read and write access to the tree after the app
        // restarts, so the stored uri string still works later.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // The branch reads the target that pickFolder stored just before it launched the picker.
        when (folderPickTarget.value) {
            FolderPickTarget.Bookshelf -> {
                // The tree uri is stored as a string in the reader settings. The reset actions in
                // the drawer store an empty string instead, which the code reads as "no folder
                // set".
                viewModel.updateReaderSettings { it.copy(bookshelfFolderUri = uri.toString()) }
                scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.folder_bookshelf_set)) }
            }
            FolderPickTarget.ImageSave -> {
                viewModel.updateReaderSettings { it.copy(imageSaveFolderUri = uri.toString()) }
                scope.launch { showFolderImageSetSnackbar(snackbarHostState, context) }
            }
        }
    }
    // Storing the target before launching is required. If the order were swapped, the result
    // callback could read the target left over from an earlier pick and write the uri to the wrong
    // setting. Launching with null gives the picker no starting location.
    val pickFolder = { target: FolderPickTarget ->
        folderPickTarget.value = target
        folderPickerLauncher.launch(null)
    }

    // Each message shows once as a snackbar; it is cleared at once so the same text can come again.
    LaunchedEffect(uiState.value.message) {
        // A null message means there is nothing to show. This is also the state right after
        // clearMessage has run.
        val message = uiState.value.message ?: return@LaunchedEffect
        // The snackbar runs in the screen scope rather than in the effect itself. Once the message
        // is cleared, this effect's key changes and the effect is cancelled, which would cut off a
        // snackbar still suspended inside it.
        scope.launch { snackbarHostState.showSnackbar(message) }
        viewModel.clearMessage()
    }

    val bookshelfFolderUri = settings.value.bookshelfFolderUri
    // The label is looked up again only when the stored uri string changes. A blank string gives a
    // null label.
    val bookshelfFolderLabel = remember(bookshelfFolderUri) {
        // The stored string is parsed back into a Uri before the scanner helper turns it into a
        // label for the drawer.
        bookshelfFolderUri.takeIf { it.isNotBlank() }?.let { DocumentTreePdfScanner.displayName(context, Uri.parse(it)) }
    }
    // The image save folder follows the same rule as the bookshelf folder: blank means unset, and
    // the label is recomputed only when the string changes.
    val imageSaveFolderUri = settings.value.imageSaveFolderUri
    val imageFolderLabel = remember(imageSaveFolderUri) {
        imageSaveFolderUri.takeIf { it.isNotBlank() }?.let { DocumentTreePdfScanner.displayName(context, Uri.parse(it)) }
    }

    // Each drawer entry closes the drawer first, then does its job.
    val fromDrawer = { action: () -> Unit ->
        scope.launch { drawerState.close() }
        action()
    }

    // The drawer wraps the whole scaffold. drawerState is shared with the top bar, which opens the
    // drawer, and with fromDrawer, which closes it.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.White) {
                // The reset actions and onClose do not go through fromDrawer, so the drawer stays
                // open while they run. onClose finishes the activity only when the context is an
                // Activity; otherwise it does nothing. onBookshelf only closes the drawer.
                MainMenuDrawerContent(
                    activeColor = ShelfPalette.topBar,
                    idleColor = Color(0xFF333333),
                    onBookshelf = { fromDrawer {} },
                    onImport = { fromDrawer { openPdfLauncher.launch(arrayOf("application/pdf")) } },
                    onScan = {
                        fromDrawer {
                            // Below Android 13 the storage permission lets the scan read the common folders.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // The result callback of permissionLauncher starts the scan
                                // whether or not the permission is granted.
                                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                            } else {
                                // On Android 13 and above, or when the permission is already held,
                                // no request is made and the scan starts at once.
                                viewModel.scanLocal()
                            }
                        }
                    },
                    onFavorites = { fromDrawer { showFavorites.value = true } },
                    trimWhiteBorder = settings.value.trimWhiteBorder,
                    onTrimWhiteBorderChange = { on -> viewModel.updateReaderSettings { it.copy(trimWhiteBorder = on) } },
                    enhanceManga = settings.value.enhanceManga,
                    onEnhanceMangaChange = { on -> viewModel.updateReaderSettings { it.copy(enhanceManga = on) } },
                    bookshelfFolderLabel = bookshelfFolderLabel,
                    onPickBookshelfFolder = { fromDrawer { pickFolder(FolderPickTarget.Bookshelf) } },
                    onResetBookshelfFolder = {
                        viewModel.updateReaderSettings { it.copy(bookshelfFolderUri = "") }
                        scope.launch { ShowBookshelfResetSnackbar(context, snackbarHostState)() }
                    },
                    imageFolderLabel = imageFolderLabel,
                    onPickImageFolder = { fromDrawer { pickFolder(FolderPickTarget.ImageSave) } },
                    onResetImageFolder = {
                        viewModel.updateReaderSettings { it.copy(imageSaveFolderUri = "") }
                        scope.launch { ShowFolderImageResetSnackbar(context, snackbarHostState)() }
                    },
                    onGuide = { fromDrawer(onShowOnboarding) },
                    onAbout = { fromDrawer { showAbout.value = true } },
                    onClose = { (context as? Activity)?.finish() },
                )
            }
        },
    ) {
        // The content gets two selection callbacks. A tap toggles a path: remove returns false
        // when the path is absent, and then the path is added. A long press turns on selection
        // mode and adds the book only if its path is not already in the list, so no path appears
        // twice.
        Scaffold(
            topBar = {
                BookshelfTopBarContent(
                    selectedPaths = selectedPaths,
                    selectionMode = selectionMode,
                    showShelfMenu = showShelfMenu,
                    currentShelfName = currentShelfName,
                    viewModel = viewModel,
                    currentShelfId = currentShelfId,
                    shelves = shelves,
                    shelfPendingManage = shelfPendingManage,
                    createShelfText = createShelfText,
                    showCreateShelfDialog = showCreateShelfDialog,
                    exitSelectionMode = exitSelectionMode,
                    scope = scope,
                    drawerState = drawerState,
                    openPdfLauncher = openPdfLauncher,
                    showMoveToShelfDialog = showMoveToShelfDialog,
                    showBatchDeleteDialog = showBatchDeleteDialog,
                    showPdfSearchDialog = showPdfSearchDialog,
                )
            },
            snackbarHost = { BookshelfSnackbarHost(snackbarHostState) },
            containerColor = ShelfPalette.woodBack,
        ) { padding ->
            BookshelfContent(
                sortMode = sortMode,
                viewMode = viewMode,
                sortedItems = sortedItems,
                selectedPaths = selectedPaths,
                onOpenBook = onOpenBook,
                selectionMode = selectionMode,
                toggleBookSelection = { path -> if (!selectedPaths.remove(path)) selectedPaths.add(path) },
                enterSelectionWithBook = { book ->
                    selectionMode.value = true
                    if (book.path !in selectedPaths) selectedPaths.add(book.path)
                },
                bookPendingRename = bookPendingRename,
                renameBookText = renameBookText,
                uiState = uiState,
            )(padding)
        }
    }

    // The name the user types is kept in createShelfText, which belongs to this screen, and the
    // dialog closes once createShelf has been called.
    if (showCreateShelfDialog.value) {
        NameInputDialog(
            title = stringResource(R.string.shelf_create_title),
            text = createShelfText,
            confirmLabel = stringResource(R.string.rename_folder_confirm),
            onConfirm = { name ->
                viewModel.createShelf(name)
                showCreateShelfDialog.value = false
            },
            onDismiss = { showCreateShelfDialog.value = false },
        )
    }

    // The field starts with the shelf's current name. Because the remember is keyed on the shelf
    // id, it is seeded again when a different shelf is managed.
    shelfPendingManage.value?.let { shelf ->
        val renameShelfText = remember(shelf.id) { mutableStateOf(shelf.name) }
        NameInputDialog(
            title = stringResource(R.string.shelf_rename_title),
            text = renameShelfText,
            confirmLabel = stringResource(R.string.rename_folder_confirm),
            onConfirm = { name ->
                viewModel.renameShelf(shelf.id, name)
                shelfPendingManage.value = null
            },
            onDismiss = { shelfPendingManage.value = null },
            extraButton = {
                TextButton(onClick = {
                    shelfPendingManage.value = null
                    shelfPendingDelete.value = shelf
                }) { Text(stringResource(R.string.shelf_delete_title)) }
            },
        )
    }

    // The message shows the shelf's name. Both buttons clear shelfPendingDelete, and confirming
    // also calls deleteShelf first.
    shelfPendingDelete.value?.let { shelf ->
        ConfirmDialog(
            title = stringResource(R.string.shelf_delete_title),
            message = stringResource(R.string.shelf_delete_message, shelf.name),
            confirmLabel = stringResource(R.string.delete_comic_confirm),
            onConfirm = {
                viewModel.deleteShelf(shelf.id)
                shelfPendingDelete.value = null
            },
            onDismiss = { shelfPendingDelete.value = null },
        )
    }

    // The move options themselves perform the move and close the dialog. The only button of this
    // dialog cancels, and leaves the selection as it is.
    if (showMoveToShelfDialog.value) {
        AlertDialog(
            onDismissRequest = { showMoveToShelfDialog.value = false },
            title = { Text(stringResource(R.string.shelf_move_title)) },
            text = { MoveToShelfOptions(viewModel, selectedPaths, exitSelectionMode, showMoveToShelfDialog, shelves) },
            confirmButton = {
                TextButton(onClick = { showMoveToShelfDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // The message receives the number of selected books. On confirm, the paths are copied with
    // toList before exitSelectionMode clears the live list.
    if (showBatchDeleteDialog.value) {
        ConfirmDialog(
            title = stringResource(R.string.delete_selected_title),
            message = stringResource(R.string.delete_selected_message, selectedPaths.size),
            confirmLabel = stringResource(R.string.delete_comic_confirm),
            onConfirm = {
                viewModel.deleteBooks(selectedPaths.toList())
                showBatchDeleteDialog.value = false
                exitSelectionMode()
            },
            onDismiss = { showBatchDeleteDialog.value = false },
        )
    }

    // The field text comes from renameBookText, which is filled by whatever set bookPendingRename.
    // Confirming passes the book and the new name to renameBook.
    bookPendingRename.value?.let { book ->
        NameInputDialog(
            title = stringResource(R.string.rename_comic_title),
            text = renameBookText,
            confirmLabel = stringResource(R.string.rename_folder_confirm),
            onConfirm = { name ->
                viewModel.renameBook(book, name)
                bookPendingRename.value = null
            },
            onDismiss = { bookPendingRename.value = null },
        )
    }

    // closeSearch both hides the dialog and clears the search state in the view model. It is used
    // when the dialog is dismissed and when a result opens.
    if (showPdfSearchDialog.value) {
        val closeSearch = {
            showPdfSearchDialog.value = false
            viewModel.clearPdfSearch()
        }
        PdfSearchDialog(
            state = pdfSearch.value,
            onQueryChange = viewModel::updatePdfSearchQuery,
            onResultClick = { result ->
                scope.launch {
                    // openOrImportSearchResult suspends, so it runs in the screen scope. A null
                    // path leaves the dialog open, and nothing is opened.
                    val path = viewModel.openOrImportSearchResult(result)
                    if (path != null) {
                        // The search is closed first and then the book is opened by its returned
                        // path.
                        closeSearch()
                        onOpenBook(path)
                    }
                }
            },
            onDismiss = closeSearch,
        )
    }

    // A blank save folder is passed as null, so the gallery gets no custom folder.
    if (showFavorites.value) {
        FavoriteGalleryDialog(
            customFolderUri = settings.value.imageSaveFolderUri.takeIf { it.isNotBlank() },
            onDismiss = { showFavorites.value = false },
        )
    }

    if (showAbout.value) {
        AboutDialog(onDismiss = { showAbout.value = false })
    }

    // The view model raises this flag to offer picking a bookshelf folder. Both buttons clear the
    // flag first, and confirming then starts the picker with the Bookshelf target.
    if (uiState.value.suggestPickBookshelfFolder) {
        ConfirmDialog(
            title = stringResource(R.string.scan_pick_folder_title),
            message = stringResource(R.string.scan_pick_folder_message),
            confirmLabel = stringResource(R.string.scan_pick_folder_action),
            onConfirm = {
                viewModel.clearSuggestPickBookshelfFolder()
                pickFolder(FolderPickTarget.Bookshelf)
            },
            onDismiss = { viewModel.clearSuggestPickBookshelfFolder() },
        )
    }
}
