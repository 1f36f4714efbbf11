/*
 * Shows a PDF comic reader page driven by a ReaderViewModel, whose uiState and readerSettings
 * flows are collected here and drive every part of the layout. On entry it hands the view model
 * the screen size in pixels and then opens the book, and it asks for a render-only refresh
 * whenever one of three image-processing settings changes after loading. Swipes and taps are
 * turned into directions by ReaderNavigation; they either step through panels in panel mode or go
 * to the next or previous slice through applyNavigation. A long press sets pageSearchOpen, which
 * turns off swipe and tap navigation and shows the page scrubber overlay until a jump, dismissal
 * or back press.
 */
package com.example.pdfcomics.ui.reader

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.pdfcomics.R
import com.example.pdfcomics.data.settings.ReaderSettings
import com.example.pdfcomics.ui.favorites.FavoriteGalleryDialog

/**
 * The book is opened with bookPath. onBack is called only from the top bar's navigation icon; the
 * system back press is intercepted here only while the page scrubber is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    viewModel: ReaderViewModel,
    bookPath: String,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val readerSettings by viewModel.readerSettings.collectAsState()
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Converts the configuration's dp size to whole pixels, for example 360 dp at density 3.0
    // gives 1080 px, so a rotation or window resize changes these keys and reopens the book at the
    // new size.
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }.toInt()
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }.toInt()

    // 첫 진입, 책 또는 화면 크기 변경 시 실행
    LaunchedEffect(bookPath, screenWidthPx, screenHeightPx) {
        // Runs before openBook so the view model already has the current screen size when opening
        // starts.
        viewModel.initScreenSize(screenWidthPx, screenHeightPx)
        viewModel.openBook(bookPath)
    }

    // 스크린 최초 진입 시 설정이 로드 완료된 후부터 반응
    var readerSettingsReady by remember(bookPath) { mutableStateOf(false) }

    // Re-runs when the trim, manga-enhancement or contrast settings change, and also when the
    // loaded book's path changes, so the first pass after loading can be recognised.
    LaunchedEffect(
        bookPath,
        readerSettings.trimWhiteBorder,
        readerSettings.enhanceManga,
        readerSettings.contrastBoost,
        uiState.book?.path
    ) {
        // Returns early while another book's state is still showing or slicing is in progress,
        // leaving readerSettingsReady untouched so a later pass can still consume the first run.
        if (uiState.book?.path != bookPath || uiState.isSlicing) {
            return@LaunchedEffect
        }
        // The first valid pass only marks the settings as ready, so a freshly opened book is not
        // re-rendered straight away; readerSettingsReady is remembered per bookPath and starts
        // again at false for each new book.
        if (!readerSettingsReady) {
            readerSettingsReady = true
            return@LaunchedEffect
        }
        // Only after that first pass does a change to one of the three settings re-render the
        // current content.
        viewModel.refreshRenderOnly()
    }

    // Drives the scrubber overlay, its back handling, and whether swipe and tap navigation are
    // active.
    var pageSearchOpen by remember { mutableStateOf(false) }
    var showFavoriteGallery by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    val pageThumbnails by viewModel.pageThumbnails.collectAsState()

    // Enabled only while the scrubber is open, so at other times the back press reaches the next
    // handler in line.
    BackHandler(enabled = pageSearchOpen) {
        pageSearchOpen = false
    }

    // Android 12L 이하 > 즐겨찾기 시 외부 저장소 쓰기 권한 요청
    val writePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // A denied permission does nothing, and no favorite is saved.
            viewModel.saveCurrentPageToFavorite()
        }
    }

    // Keyed on the message, so a new message cancels the snackbar still showing; clearing it
    // afterwards resets the state to null, and that re-run finds nothing to show.
    LaunchedEffect(uiState.snackMessage) {
        val message = uiState.snackMessage
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearSnackMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    ReaderTitleText(
                        when {
                            // The title is picked in this order: slicing progress, then panel
                            // position, then slice position, then PDF page, and last the book
                            // title. The panel total is at least 1, so a page with no panels reads
                            // as panel 1 of 1.
                            uiState.isSlicing -> stringResource(R.string.analyzing_slices)
                            uiState.panelMode ->
                                stringResource(
                                    R.string.panel_indicator,
                                    uiState.activePanelIndex + 1,
                                    (uiState.renderedPage?.panels?.size ?: 0).coerceAtLeast(1)
                                )
                            uiState.longPageSplitEnabled ->
                                stringResource(
                                    R.string.slice_indicator,
                                    uiState.currentSliceIndex + 1,
                                    uiState.totalSlices
                                )
                            // Adds 1 to the zero-based index of the current slice's PDF page for
                            // display, falling back to the slice index when no slice is present.
                            uiState.pdfPageCount > 0 ->
                                stringResource(
                                    R.string.page_indicator,
                                    (uiState.currentSlice?.pdfPageIndex ?: uiState.currentSliceIndex) + 1,
                                    uiState.pdfPageCount
                                )
                            else -> uiState.book?.title.orEmpty()
                        }
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ReaderScreenContent.backIcon)
                },
                actions = {
                    FavoriteSaveButton(
                        isFavorited = uiState.currentPageSaved,
                        isSaving = uiState.isSavingFavorite,
                        onSave = {
                            val needsLegacyPermission =
                                Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 &&
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED
                            if (needsLegacyPermission) {
                                // On API 32 and lower without write permission, the save is
                                // deferred to the launcher callback, which runs only if the user
                                // grants it.
                                writePermissionLauncher.launch(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            } else {
                                // Newer platforms, or an already granted permission, save at once.
                                viewModel.saveCurrentPageToFavorite()
                            }
                        },
                        onOpenGallery = { showFavoriteGallery = true }
                    )
                    IconButton(onClick = viewModel::toggleLongPageSplit) {
                        // The description names the action the tap will perform, so it reads as
                        // "off" while splitting is enabled, and the tint highlights the active
                        // state.
                        Icon(
                            imageVector = ReaderIcons.PageSplit,
                            contentDescription = stringResource(
                                if (uiState.longPageSplitEnabled) {
                                    R.string.long_page_split_off
                                } else {
                                    R.string.long_page_split_on
                                }
                            ),
                            tint = if (uiState.longPageSplitEnabled) {
                                Color(0xFFFF9800)
                            } else {
                                Color.White
                            }
                        )
                    }
                    if (uiState.longPageSplitEnabled) {
                        // The panel-mode toggle is offered only while long-page splitting is on.
                        IconButton(onClick = viewModel::togglePanelMode) {
                            Icon(
                                imageVector = Icons.Filled.GridView,
                                contentDescription = stringResource(R.string.panel_mode),
                                tint = if (uiState.panelMode) Color(0xFFFF9800) else Color.White
                            )
                        }
                    }
                    IconButton(onClick = viewModel::toggleReadingDirection) {
                        // The arrow points the way pages advance: back-arrow for right-to-left
                        // reading, forward-arrow otherwise.
                        Icon(
                            imageVector = if (readerSettings.rtlReading) {
                                Icons.AutoMirrored.Filled.ArrowBack
                            } else {
                                Icons.AutoMirrored.Filled.ArrowForward
                            },
                            contentDescription = stringResource(
                                if (readerSettings.rtlReading) {
                                    R.string.reading_direction_rtl
                                } else {
                                    R.string.reading_direction_ltr
                                }
                            ),
                            tint = if (readerSettings.rtlReading) Color(0xFFFF9800) else Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = 0.7f),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Black
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black)
                .then(
                    if (pageSearchOpen) {
                        // With the scrubber open no drag detector is attached, so a swipe cannot
                        // turn the page underneath it.
                        Modifier
                    } else {
                        // Restarts the gesture coroutine, with a fresh dragTotal, when the reading
                        // direction or split mode changes.
                        Modifier.pointerInput(
                            readerSettings.rtlReading,
                            uiState.longPageSplitEnabled
                        ) {
                            // Sums every horizontal delta of one drag, for example -30 and then
                            // -50 give -80, and passes the total to fromSwipe when the drag ends;
                            // it is reset after each drag.
                            var dragTotal = 0f
                            detectHorizontalDragGestures(
                                onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount },
                                onDragEnd = {
                                    val direction = ReaderNavigation.fromSwipe(
                                        dragTotal,
                                        readerSettings.rtlReading
                                    )
                                    if (direction != null && uiState.panelMode) {
                                        // In panel mode a swipe steps through the panels instead.
                                        if (direction == PageNavDirection.Next) viewModel.nextPanel() else viewModel.previousPanel()
                                    } else if (direction != null) {
                                        // Outside panel mode a swipe moves by slice, using the
                                        // current settings.
                                        applyNavigation(viewModel, readerSettings, direction)
                                    }
                                    dragTotal = 0f
                                }
                            )
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The rendered page is hidden while slicing, so a stale bitmap is never shown with the
            // progress spinner.
            uiState.renderedPage?.takeIf { !uiState.isSlicing }?.let { page ->
                ZoomableComicPage(
                    bitmap = page.bitmap,
                    panels = if (uiState.panelMode) page.panels else emptyList(),
                    guidedView = uiState.panelMode,
                    currentPanelIndex = uiState.activePanelIndex,
                    onTapContent = { tapX, tapY ->
                        if (!pageSearchOpen && uiState.panelMode) {
                            // In panel mode a tap is handed to the view model with its coordinates
                            // instead of turning the page.
                            viewModel.onPanelTapped(tapX, tapY)
                        } else if (!pageSearchOpen) {
                            // Uses the tap's x position against the bitmap width; a null
                            // direction, such as a tap outside the zones fromTap handles, does
                            // nothing.
                            val direction =
                                ReaderNavigation.fromTap(tapX, page.bitmap.width, readerSettings.rtlReading)
                            if (direction != null) {
                                applyNavigation(viewModel, readerSettings, direction)
                            }
                        }
                    },
                    onLongPressContent = {
                        pageSearchOpen = true
                    },
                    allowVerticalScroll = uiState.longPageSplitEnabled
                )
            }

            // The spinner shows during slicing, or while loading with nothing rendered yet; a
            // reload over an existing page keeps the old page visible without a spinner.
            if (uiState.isSlicing || (uiState.isLoading && uiState.renderedPage == null)) {
                CircularProgressIndicator(color = Color.White)
            }

            // Any error text is drawn centred above the page content.
            uiState.error?.let { error ->
                Text(
                    text = error,
                    color = Color.White
                )
            }

            // The scrubber needs a known page count, so a long press before the PDF reports its
            // pages shows nothing.
            if (pageSearchOpen && uiState.pdfPageCount > 0) {
                // Previews ask the view model for thumbnails, which arrive through pageThumbnails;
                // a jump also closes the overlay.
                PageScrubberOverlay(
                    pdfPageCount = uiState.pdfPageCount,
                    currentPdfPageIndex = uiState.currentSlice?.pdfPageIndex
                        ?: uiState.currentSliceIndex,
                    pageThumbnails = pageThumbnails,
                    previewBitmap = uiState.renderedPage?.bitmap,
                    onPreviewPage = { pageIndex ->
                        viewModel.requestPageThumbnail(pageIndex)
                    },
                    onJumpToPage = { pageIndex ->
                        viewModel.goToPdfPage(pageIndex)
                        pageSearchOpen = false
                    },
                    onDismiss = { pageSearchOpen = false }
                )
            }

        }
    }

    // A blank saved folder URI is passed as null.
    if (showFavoriteGallery) {
        FavoriteGalleryDialog(
            customFolderUri = readerSettings.imageSaveFolderUri.ifBlank { null },
            onDismiss = { showFavoriteGallery = false }
        )
    }
}

/** 제목 글자 수에 따라 글자 크기 축소 (최대 16sp) */
@Composable
private fun ReaderTitleText(title: String) {
    // Recomputes the size only when the title text changes.
    val fontSize = remember(title) { titleFontSizeFor(title.length) }
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = fontSize)
    )
}

/**
 * Shrinks by character count, for example a 12-character title falls in the 11 to 14 band and gets
 * 12 sp, and anything over 17 characters is 10 sp.
 */
private fun titleFontSizeFor(length: Int): TextUnit = when {
    length <= 8 -> 16.sp
    length <= 11 -> 14.sp
    length <= 14 -> 12.sp
    length <= 17 -> 11.sp
    else -> 10.sp
}

/**
 * Maps a direction to the matching slice step, passing the current settings along to the view
 * model.
 */
private fun applyNavigation(
    viewModel: ReaderViewModel,
    readerSettings: ReaderSettings,
    direction: PageNavDirection
) {
    when (direction) {
        PageNavDirection.Next -> viewModel.nextSlice(readerSettings)
        PageNavDirection.Previous -> viewModel.previousSlice(readerSettings)
    }
}
