/*
 * Builds the bookshelf top app bar and switches between a browsing layout and a selection layout
 * according to selectionMode. All state is hoisted: the bar reads the passed State objects and
 * only sets the MutableState dialog flags to true, so showing the move, batch-delete, search and
 * shelf-creation dialogs is left to whoever observes those flags. The title slot hands the
 * shelf-related state to BookshelfTitle, and the drawer is opened on the caller's coroutine scope.
 */
package com.example.pdfcomics.ui.bookshelf

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFolderUpload
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.example.pdfcomics.data.model.ComicFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookshelfTopBarContent(
    selectedPaths: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>,
    showShelfMenu: MutableState<Boolean>,
    currentShelfName: State<String>,
    viewModel: BookshelfViewModel,
    currentShelfId: State<String?>,
    shelves: State<List<ComicFolder>>,
    shelfPendingManage: MutableState<ComicFolder?>,
    createShelfText: MutableState<String>,
    showCreateShelfDialog: MutableState<Boolean>,
    exitSelectionMode: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    openPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showMoveToShelfDialog: MutableState<Boolean>,
    showBatchDeleteDialog: MutableState<Boolean>,
    showPdfSearchDialog: MutableState<Boolean>,
) {
    TopAppBar(
        title = {
            BookshelfTitle(
                selectedPaths = selectedPaths,
                selectionMode = selectionMode,
                showShelfMenu = showShelfMenu,
                currentShelfName = currentShelfName,
                viewModel = viewModel,
                currentShelfId = currentShelfId,
                shelves = shelves,
                shelfPendingManage = shelfPendingManage,
                createShelfText = createShelfText,
                showCreateShelfDialog = showCreateShelfDialog
            )
        },
        navigationIcon = {
            if (selectionMode.value) {
                // In selection mode the navigation slot becomes a close button that runs the
                // caller's exitSelectionMode instead of opening the drawer.
                IconButton(onClick = exitSelectionMode) {
                    Icon(Icons.Default.Close, contentDescription = "退出")
                }
            } else {
                // DrawerState.open is a suspend function that animates the drawer, so it has to
                // run inside a coroutine launched on the passed scope rather than directly in the
                // click handler.
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Default.Menu, contentDescription = "菜单")
                }
            }
        },
        actions = {
            if (selectionMode.value) {
                // Both selection actions are disabled while selectedPaths is empty, for example
                // right after entering selection mode with nothing ticked, so neither the move
                // dialog nor the delete dialog can be raised for zero items.
                IconButton(onClick = { showMoveToShelfDialog.value = true }, enabled = selectedPaths.isNotEmpty()) {
                    Icon(Icons.Default.DriveFolderUpload, contentDescription = "移动到书架")
                }
                IconButton(onClick = { showBatchDeleteDialog.value = true }, enabled = selectedPaths.isNotEmpty()) {
                    Icon(Icons.Default.Delete, contentDescription = "删除")
                }
            } else {
                // Outside selection mode the search and add buttons replace the move and delete
                // actions, and this button only raises the search flag.
                IconButton(onClick = { showPdfSearchDialog.value = true }) {
                    Icon(Icons.Default.Search, contentDescription = "搜索")
                }
                // The launcher's input is an array of MIME types, so passing only application/pdf
                // limits the system picker to PDF documents; the resulting Uri? goes to the
                // callback registered with the launcher.
                IconButton(onClick = { openPdfLauncher.launch(arrayOf("application/pdf")) }) {
                    Icon(Icons.Default.Add, contentDescription = "添加")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = ShelfPalette.topBar,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}
