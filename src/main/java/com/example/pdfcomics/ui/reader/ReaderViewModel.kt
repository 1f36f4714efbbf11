/*
 * Runs the reader screen: it opens a book's PDF, builds a list of slices (whole pages, or long
 * pages split up), renders the current slice to a bitmap published through uiState, and prefetches
 * neighbouring slices into a SliceRenderCache. One PdfDocumentHandle is reused across renders, and
 * every render, page count and thumbnail request in this class takes renderMutex before touching
 * it. Navigation goes through goToSlice, which moves the index, starts displaySlice and stores
 * reading progress; displaySlice checks the cache before rendering. openBook and onCleared tear
 * down jobs, the pinned bitmap, thumbnails, the handle and the cache in the same order.
 */
package com.example.pdfcomics.ui.reader

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.pdfcomics.core.export.FavoriteImageSaver
import com.example.pdfcomics.core.image.PanelDetector
import com.example.pdfcomics.core.pdf.PdfDocumentHandle
import com.example.pdfcomics.core.pdf.PdfDocumentService
import com.example.pdfcomics.core.reader.PageRenderPipeline
import com.example.pdfcomics.core.reader.ReadingIndexBuilder
import com.example.pdfcomics.core.reader.RenderedPage
import com.example.pdfcomics.core.reader.ScreenMetrics
import com.example.pdfcomics.core.reader.SliceRenderCache
import com.example.pdfcomics.data.repository.ComicRepository
import com.example.pdfcomics.data.repository.importPdf
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 阅读器 ViewModel：PDF 句柄在整本书阅读期间复用，换书或销毁时关闭。
 */
class ReaderViewModel(
    application: Application,
    private val repository: ComicRepository
) : AndroidViewModel(application) {

    /**
     * Shared by every slice render; renderSliceAt only calls it while holding renderMutex.
     */
    private val renderPipeline = PageRenderPipeline()
    /**
     * Looked up through cacheKey, so an entry is tied to book path, slice index, target width and
     * a settings signature; setPinnedBitmap tells it which bitmap is on screen.
     */
    private val renderCache = SliceRenderCache(12)
    /**
     * Serialises use of pdfHandle: renders, page counting, slice building and thumbnails all take
     * it, and openBook closes the handle under it.
     */
    internal val renderMutex = Mutex()
    /**
     * Only one visible render runs at a time; each displaySlice cancels the previous one before
     * launching.
     */
    private var renderJob: Job? = null
    /**
     * Replaced by each prefetchNeighbors call, so only the neighbours of the latest slice are
     * prefetched.
     */
    private var prefetchJob: Job? = null

    /**
     * Kept as a pair with pdfPath: openPdf returns this handle only while the path matches, and
     * closePdf clears both together.
     */
    private var pdfHandle: PdfDocumentHandle? = null
    private var pdfPath: String? = null

    /**
     * Holds ReaderSettings() defaults until the repository emits, and stops collecting 5 s after
     * the last subscriber. openBook reads repository.readerSettings directly because of this.
     */
    val readerSettings: StateFlow<ReaderSettings> = repository.readerSettings.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ReaderSettings()
    )

    /**
     * Never edited in place: every change replaces it with a copy or a fresh ReaderUiState.
     */
    private val _uiState = MutableStateFlow(ReaderUiState())
    val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()

    /**
     * Keyed by 0-based PDF page index; the map is replaced rather than mutated, so collectors
     * always see a new instance.
     */
    private val _pageThumbnails = MutableStateFlow<Map<Int, Bitmap>>(emptyMap())
    val pageThumbnails: StateFlow<Map<Int, Bitmap>> = _pageThumbnails.asStateFlow()

    /** 正在渲染缩略图的页码，避免重复请求。 */
    private val thumbInFlight: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Defaults stand until initScreenSize is called with the real display size.
     */
    internal var screenMetrics = ScreenMetrics(1080, 1920)
    private var screenWidthPx = 1080
    private var targetRenderWidthFull = 1600
    private var targetRenderWidthSlice = 1080

    /**
     * Widths below 360 and heights below 400 are raised to those floors before the render widths
     * are derived.
     */
    fun initScreenSize(widthPx: Int, heightPx: Int) {
        screenWidthPx = widthPx.coerceAtLeast(360)
        screenMetrics = ScreenMetrics(
            widthPx = screenWidthPx,
            heightPx = heightPx.coerceAtLeast(400)
        )
        // Full-page width is 1.25 × screen width clamped to 960..1920, and slice width is the
        // screen width clamped to 720..1440. A 1080 px screen gives 1350 and 1080; a 360 px screen
        // gives 960 and 720; a 2000 px screen gives 1920 and 1440.
        targetRenderWidthFull = (screenWidthPx * 1.25f).toInt()
            .coerceIn(960, 1920)
        targetRenderWidthSlice = screenWidthPx.coerceIn(720, 1440)
    }

    /**
     * Jobs are cancelled before the handle and cache are released, then the pin is dropped ahead
     * of clearing the cache.
     */
    override fun onCleared() {
        renderJob?.cancel()
        prefetchJob?.cancel()
        renderCache.setPinnedBitmap(null)
        clearPageThumbnails()
        closePdf()
        renderCache.clear()
        super.onCleared()
    }

    /**
     * Loads in one coroutine: teardown, book lookup or import, page count, slice building,
     * restoring the last position, then the first render. Each failure step replaces the state
     * with an error and stops.
     */
    fun openBook(path: String) {
        viewModelScope.launch {
            // Same teardown order as onCleared, so the previous book's bitmaps and handle are
            // released before the new book loads. The handle is closed under renderMutex, after
            // any render that already holds it.
            renderJob?.cancel()
            prefetchJob?.cancel()
            renderCache.setPinnedBitmap(null)
            clearPageThumbnails()
            renderMutex.withLock { closePdf() }
            renderCache.clear()
            _uiState.value = _uiState.value.copy(
                renderedPage = null,
                isLoading = true,
                isSlicing = false,
                error = null
            )
            // Checked after teardown, so a blank path still leaves the previous book fully
            // released.
            if (path.isBlank()) {
                _uiState.value = ReaderUiState(error = "书籍路径无效")
                return@launch
            }

            // A path not yet in the library is imported; an import that throws is treated the same
            // as a missing book.
            val book = repository.getBook(path) ?: runCatching {
                repository.importPdf(path)
            }.getOrNull()
            if (book == null) {
                _uiState.value = ReaderUiState(error = "无法打开漫画")
                return@launch
            }

            // Read once here; the settings used for slicing and the first render come from the
            // repository, not from the readerSettings state flow.
            val settings = repository.readerSettings.first()
            val file = File(path)

            // Counted on IO under renderMutex. A failure becomes an error message, and a null
            // message falls back to the corrupt or encrypted text.
            val pageCountResult = runCatching {
                withContext(Dispatchers.IO) {
                    renderMutex.withLock { countPdfPages(this@ReaderViewModel, path) }
                }
            }
            pageCountResult.onFailure { error ->
                _uiState.value = ReaderUiState(
                    error = "无法解析 PDF：${error.message ?: "文件损坏或已加密"}"
                )
                return@launch
            }
            val pageCount = pageCountResult.getOrThrow()
            // A document that parses but reports no pages is shown as an error rather than an
            // empty reader.
            if (pageCount <= 0) {
                _uiState.value = ReaderUiState(error = "PDF 没有可显示的页面")
                return@launch
            }

            // With splitting off, slices map one-to-one onto pages. With it on, isSlicing is shown
            // while the slices are built off the main thread.
            val slices = when {
                !settings.autoSplitLongPage -> ReadingIndexBuilder.buildFullPages(pageCount)
                else -> {
                    _uiState.value = _uiState.value.copy(isSlicing = true)
                    val built = withContext(Dispatchers.Default) {
                        buildSlices(file, settings, this@ReaderViewModel)
                    }
                    _uiState.value = _uiState.value.copy(isSlicing = false)
                    built
                }
            }

            // Restores the saved page clamped to the document, then finds its first slice.
            // Example: lastPage 30 in a 20-page PDF becomes 19. If no slice has that page, the
            // page number is used as a slice index, clamped to the list.
            val safeLast = book.lastPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
            var startSlice = slices.indexOfFirst { it.pdfPageIndex == safeLast }
            if (startSlice < 0) {
                startSlice = safeLast.coerceIn(0, slices.lastIndex.coerceAtLeast(0))
            }

            // A fresh ReaderUiState is built instead of a copy, so every field not named here goes
            // back to its default.
            _uiState.value = ReaderUiState(
                book = book,
                pdfPageCount = pageCount,
                slices = slices,
                currentSliceIndex = startSlice,
                longPageSplitEnabled = settings.autoSplitLongPage
            )
            displaySlice(startSlice, settings)
        }
    }

    /** 开启 / 关闭长页自动切分。 */
    fun toggleLongPageSplit() {
        // Chooses the action from the current split flag, so two calls in a row switch the mode
        // back.
        val wasEnabled = _uiState.value.longPageSplitEnabled
        if (wasEnabled) {
            restoreFullPageView()
        } else {
            applyLongPageSplit()
        }
    }

    /**
     * 开启长页切分：重新生成切片，并定位到当前所在的 PDF 页。
     */
    private fun applyLongPageSplit(rtlReadingOverride: Boolean? = null) {
        // rtlReadingOverride lets toggleReadingDirection pass the new direction before the
        // readerSettings flow may have picked it up.
        viewModelScope.launch {
            val state = _uiState.value
            val book = state.book ?: return@launch
            val path = book.path
            val settings = readerSettings.value.copy(
                rtlReading = rtlReadingOverride ?: readerSettings.value.rtlReading,
                autoSplitLongPage = true
            )
            // Anchors on the current slice's PDF page, or on the slice index when there is no
            // current slice, so the reader stays on the same page after re-slicing.
            val anchorPdfPage = state.currentSlice?.pdfPageIndex ?: state.currentSliceIndex
            val previousBitmap = state.renderedPage?.bitmap

            renderJob?.cancel()
            prefetchJob?.cancel()
            // The bitmap on screen is pinned while the slices are rebuilt, and it is later passed
            // to removeForBook as the bitmap in view.
            renderCache.setPinnedBitmap(previousBitmap)

            _uiState.value = state.copy(isSlicing = true, panelMode = false)

            // runCatching catches Throwable, so an OutOfMemoryError during slicing reaches the
            // message mapping below.
            val slicesResult = runCatching {
                withContext(Dispatchers.Default) {
                    buildSlicesUnderRenderLock(this@ReaderViewModel, path, settings)
                }
            }
            // On failure the state is restored from the pre-slicing snapshot with the error added;
            // getOrNull then returns null and the coroutine ends.
            slicesResult.onFailure { error ->
                renderCache.setPinnedBitmap(null)
                val message = when (error) {
                    is OutOfMemoryError -> "内存不足，无法完成双页切分"
                    else -> error.message ?: "切分失败"
                }
                _uiState.value = state.copy(isSlicing = false, error = message)
            }
            val slices = slicesResult.getOrNull() ?: return@launch

            if (slices.isEmpty()) {
                renderCache.setPinnedBitmap(null)
                _uiState.value = state.copy(isSlicing = false, error = "未能生成切分")
                return@launch
            }

            // Old cached renders for this book are dropped only after new slices exist, so a
            // failed split keeps them.
            renderCache.removeForBook(path, previousBitmap)

            // A page with no slice gives -1, which becomes 0, so the reader falls back to the
            // first slice.
            val sliceIndex = slices.indexOfFirst { it.pdfPageIndex == anchorPdfPage }
                .coerceAtLeast(0)
            _uiState.value = state.copy(
                slices = slices,
                currentSliceIndex = sliceIndex.coerceIn(0, slices.lastIndex),
                isSlicing = false,
                longPageSplitEnabled = true,
                error = null
            )
            // Uses the override settings, so the cache key and render pick up the new reading
            // direction.
            displaySlice(sliceIndex, settings)
        }
    }

    /**
     * Needs no rebuild work: full-page slice i is PDF page i, so the anchor page is also the
     * target slice index. Example: anchor page 7 gives slice 7.
     */
    private fun restoreFullPageView() {
        viewModelScope.launch {
            val state = _uiState.value
            val anchorPdfPage = state.currentSlice?.pdfPageIndex ?: state.currentSliceIndex
            val fullSlices = ReadingIndexBuilder.buildFullPages(state.pdfPageCount)
            state.book?.let { book ->
                renderCache.removeForBook(book.path, state.renderedPage?.bitmap)
            }
            val targetSlice = anchorPdfPage.coerceIn(0, fullSlices.lastIndex)
            _uiState.value = state.copy(
                slices = fullSlices,
                currentSliceIndex = targetSlice,
                longPageSplitEnabled = false,
                panelMode = false,
                activePanelIndex = 0
            )
            displaySlice(targetSlice, readerSettings.value)
        }
    }

    /**
     * Panel mode is only offered while long-page splitting is on. Turning it on resets the active
     * panel to 0 and starts detection.
     */
    fun togglePanelMode() {
        val state = _uiState.value
        if (!state.longPageSplitEnabled) return
        val next = !state.panelMode
        _uiState.value = state.copy(panelMode = next, activePanelIndex = 0)
        if (next) {
            ensurePanelsDetected()
        }
    }

    /**
     * Runs detection only when the page on screen has no panels yet. After detecting, it compares
     * bitmap identity, so a result for a page the user has left is dropped. A kept result replaces
     * the page and is cached under the slice index captured before detection.
     */
    private fun ensurePanelsDetected() {
        val state = _uiState.value
        val book = state.book ?: return
        val bookPath = book.path
        val page = state.renderedPage ?: return
        if (page.panels.isNotEmpty()) return
        viewModelScope.launch {
            val detected = withContext(Dispatchers.Default) {
                withDetectedPanels(page)
            }
            val current = _uiState.value
            if (current.renderedPage?.bitmap === page.bitmap) {
                _uiState.value = current.copy(renderedPage = detected)
                putInCache(bookPath, state.currentSliceIndex, state.longPageSplitEnabled, readerSettings.value, detected)
            }
        }
    }

    /**
     * The first panel whose bounds contain the point wins; a tap outside every panel leaves the
     * active panel unchanged.
     */
    fun onPanelTapped(x: Int, y: Int) {
        val page = _uiState.value.renderedPage ?: return
        if (page.panels.isEmpty()) return
        val panel = page.panels.firstOrNull { it.bounds.contains(x, y) }
        if (panel != null) {
            _uiState.value = _uiState.value.copy(activePanelIndex = panel.index)
        }
    }

    /**
     * Stops at the last panel instead of wrapping round.
     */
    fun nextPanel() {
        val state = _uiState.value
        val panels = state.renderedPage?.panels ?: return
        if (panels.isEmpty()) return
        val next = (state.activePanelIndex + 1).coerceAtMost(panels.lastIndex)
        _uiState.value = state.copy(activePanelIndex = next)
    }

    /**
     * Stops at panel 0.
     */
    fun previousPanel() {
        val state = _uiState.value
        val prev = (state.activePanelIndex - 1).coerceAtLeast(0)
        _uiState.value = state.copy(activePanelIndex = prev)
    }

    /**
     * The caller's settings are used for both the cache key and the render of the next slice.
     */
    fun nextSlice(settings: ReaderSettings) {
        val nextIndex = _uiState.value.currentSliceIndex + 1
        goToSlice(nextIndex, settings)
    }

    fun previousSlice(settings: ReaderSettings) {
        val prevIndex = _uiState.value.currentSliceIndex - 1
        goToSlice(prevIndex, settings)
    }

    /**
     * The guards run before the coroutine starts. isSavingFavorite blocks a second save while one
     * is running.
     */
    fun saveCurrentPageToFavorite() {
        val state = _uiState.value
        val bitmap = state.renderedPage?.bitmap

        // 基础合法性校验
        if (bitmap == null || bitmap.isRecycled) {
            _uiState.value = state.copy(snackMessage = "当前没有可保存的画面")
            return
        }
        if (state.isSavingFavorite) return

        val book = state.book
        viewModelScope.launch {
            _uiState.value = state.copy(snackMessage = null, isSavingFavorite = true)

            // The file name uses the 1-based PDF page, plus a 1-based slice suffix only for split
            // slices that are not full pages. Example: title "Hero", slice index 4 on PDF page
            // index 2 gives "Hero_第3页_格5".
            val pdfPage = (state.currentSlice?.pdfPageIndex ?: state.currentSliceIndex) + 1
            val sliceSuffix = if (state.longPageSplitEnabled && state.currentSlice?.isFullPage == false) {
                "_格${state.currentSliceIndex + 1}"
            } else {
                ""
            }

            // The title is cut to 40 characters, and a blank title becomes "comic".
            val bookTitle = book?.title?.take(40).orEmpty()
            val safeTitle =
                bookTitle.ifBlank { "comic" }

            val fileBaseName = "${safeTitle}_第${pdfPage}页$sliceSuffix"

            // 执行文件存盘 IO
            val saveResult = withContext(Dispatchers.IO) {
                runCatching {
                    saveCopyOfPage(this@ReaderViewModel, bitmap, fileBaseName).getOrThrow()
                }
            }

            // The result is written onto the latest state, not the snapshot, so navigation during
            // the save is kept.
            saveResult.fold(
                onSuccess = { savedImage ->
                    _uiState.value = _uiState.value.copy(
                        snackMessage = "已保存\n${savedImage.displayPath}",
                        isSavingFavorite = false,
                        currentPageSaved = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        snackMessage = error.message ?: "保存失败，请检查存储权限",
                        isSavingFavorite = false,
                        currentPageSaved = false
                    )
                }
            )
        }
    }

    fun clearSnackMessage() {
        _uiState.value = _uiState.value.copy(snackMessage = null)
    }

    /**
     * Stores the flipped direction first. In split mode it then re-slices, passing the new
     * direction explicitly.
     */
    fun toggleReadingDirection() {
        viewModelScope.launch {
            val newRtlReading = !readerSettings.value.rtlReading

            repository.updateReaderSettings {
                it.copy(rtlReading = newRtlReading)
            }

            if (_uiState.value.longPageSplitEnabled) {
                applyLongPageSplit(rtlReadingOverride = newRtlReading)
            }
        }
    }

    /**
     * The index is clamped, and moving to the current index does nothing, so repeated taps at
     * either end cause no render. Example: 10 slices with index 12 go to 9.
     */
    fun goToSlice(index: Int, settings: ReaderSettings) {
        val slices = _uiState.value.slices
        if (slices.isEmpty()) return
        val safeIndex = index.coerceIn(0, slices.lastIndex)
        if (safeIndex == _uiState.value.currentSliceIndex) return

        _uiState.value = _uiState.value.copy(
            currentSliceIndex = safeIndex,
            panelMode = false,
            activePanelIndex = 0,
            currentPageSaved = false
        )
        displaySlice(safeIndex, settings)

        // Progress is stored as the PDF page of the slice, not the slice index, so it stays valid
        // when split mode changes.
        val pdfPage = slices[safeIndex].pdfPageIndex
        viewModelScope.launch {
            val path = _uiState.value.book?.path ?: return@launch
            repository.updateProgress(path, pdfPage)
        }
    }

    /**
     * Drops this book's cached renders, keeping the bitmap in view, and renders the current slice
     * again with the current settings.
     */
    fun refreshRenderOnly() {
        val book = _uiState.value.book ?: return
        renderCache.removeForBook(book.path, _uiState.value.renderedPage?.bitmap)
        displaySlice(_uiState.value.currentSliceIndex, readerSettings.value)
    }

    /**
     * A cache hit is shown straight away. Otherwise the loading flag is set only when nothing is
     * on screen, so an old page stays visible during the render.
     */
    private fun displaySlice(sliceIndex: Int, settings: ReaderSettings) {
        renderJob?.cancel()
        renderJob = viewModelScope.launch {
            val state = _uiState.value
            val book = state.book ?: return@launch
            val path = book.path
            val key = cacheKey(path, sliceIndex, settings, state.longPageSplitEnabled)

            renderCache.get(key)?.let { cached ->
                applyRenderedPage(cached, showLoading = false)
                prefetchNeighbors(sliceIndex, settings, state.longPageSplitEnabled)
                return@launch
            }

            if (state.renderedPage == null) {
                _uiState.value = _uiState.value.copy(isLoading = true)
            }

            renderSliceAt(sliceIndex, settings, detectPanels = false, longPageSplit = state.longPageSplitEnabled)
                .onSuccess { page ->
                    if (_uiState.value.currentSliceIndex != sliceIndex) return@launch
                    putInCache(path, sliceIndex, state.longPageSplitEnabled, settings, page)
                    applyRenderedPage(page, showLoading = false)
                    prefetchNeighbors(sliceIndex, settings, state.longPageSplitEnabled)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message ?: "渲染失败"
                    )
                }
        }
    }

    /**
     * Runs on Default and reads the state inside the lock, so it uses the slice list current when
     * the lock is taken. Split slices that are not full pages render at the slice width;
     * everything else renders at the full-page width.
     */
    private suspend fun renderSliceAt(
        sliceIndex: Int,
        settings: ReaderSettings,
        detectPanels: Boolean,
        longPageSplit: Boolean
    ): Result<RenderedPage> = withContext(Dispatchers.Default) {
        runCatching {
            renderMutex.withLock {
                val state = _uiState.value
                val book = state.book ?: error("无书籍路径")
                val slice = state.slices.getOrNull(sliceIndex) ?: error("切片不存在")
                val width = if (longPageSplit && !slice.isFullPage) {
                    targetRenderWidthSlice
                } else {
                    targetRenderWidthFull
                }
                val handle = openPdf(book.path)
                renderPipeline.renderSlice(handle, slice, width, settings, detectPanels)
            }
        }
    }

    /**
     * Renders neighbours of the current slice that are not yet cached, one lock at a time, so a
     * visible render can run between them. Example: at slice 5 the targets are 4 and 6 in split
     * mode, and 4, 6 and 7 otherwise.
     */
    private fun prefetchNeighbors(currentIndex: Int, settings: ReaderSettings, longPageSplit: Boolean) {
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch(Dispatchers.Default) {
            val state = _uiState.value
            val book = state.book ?: return@launch
            val path = book.path
            val targets = if (longPageSplit) {
                listOf(currentIndex - 1, currentIndex + 1)
            } else {
                listOf(currentIndex - 1, currentIndex + 1, currentIndex + 2)
            }
            targets.forEach { index ->
                if (index !in state.slices.indices) return@forEach
                val key = cacheKey(path, index, settings, longPageSplit)
                if (renderCache.get(key) != null) return@forEach
                renderSliceAt(index, settings, detectPanels = false, longPageSplit = longPageSplit)
                    .onSuccess { page ->
                        if (_uiState.value.book?.path == path) {
                            putInCache(path, index, longPageSplit, settings, page)
                        } else if (!page.bitmap.isRecycled) {
                            page.bitmap.recycle()
                        }
                    }
            }
        }
    }

    /**
     * Pins the new bitmap before publishing it. The old bitmap is recycled only when it is a
     * different object, not yet recycled, and not held by the cache.
     */
    private fun applyRenderedPage(page: RenderedPage, showLoading: Boolean) {
        val previous = _uiState.value.renderedPage?.bitmap
        renderCache.setPinnedBitmap(page.bitmap)
        _uiState.value = _uiState.value.copy(
            renderedPage = page,
            isLoading = showLoading,
            activePanelIndex = 0,
            error = null
        )
        if (previous != null &&
            previous !== page.bitmap &&
            !previous.isRecycled &&
            renderCache.containsBitmap(previous).not()
        ) {
            previous.recycle()
        }
        // A page that arrives after panel mode was turned on gets its panels detected too.
        if (_uiState.value.panelMode) ensurePanelsDetected()
    }

    private fun putInCache(
        bookPath: String,
        sliceIndex: Int,
        longPageSplit: Boolean,
        settings: ReaderSettings,
        page: RenderedPage
    ) {
        renderCache.put(cacheKey(bookPath, sliceIndex, settings, longPageSplit), page)
    }

    /**
     * The width here depends on split mode alone. For a 1080 px screen, keys use 1080 in split
     * mode and 1350 otherwise.
     */
    private fun cacheKey(
        bookPath: String,
        sliceIndex: Int,
        settings: ReaderSettings,
        longPageSplit: Boolean
    ): SliceRenderCache.Key {
        val width = if (longPageSplit) targetRenderWidthSlice else targetRenderWidthFull
        return SliceRenderCache.Key(
            bookPath = bookPath,
            sliceIndex = sliceIndex,
            targetWidth = width,
            settingsSignature = SliceRenderCache.settingsSignature(settings)
        )
    }

    /**
     * Reuses the open handle while the path is unchanged; otherwise it closes the old one and
     * opens the new file. Callers in this class hold renderMutex when calling it.
     */
    internal fun openPdf(path: String): PdfDocumentHandle {
        if (pdfPath == path) {
            pdfHandle?.let { return it }
        }
        pdfHandle?.close()
        return PdfDocumentService.open(File(path)).also {
            pdfHandle = it
            pdfPath = path
        }
    }

    /**
     * A second call finds no handle and does nothing.
     */
    internal fun closePdf() {
        pdfHandle?.close()
        pdfHandle = null
        pdfPath = null
    }

    /**
     * 跳转到指定 PDF 物理页（从 0 开始）。
     */
    fun goToPdfPage(pdfPageIndex: Int) {
        val state = _uiState.value
        if (state.pdfPageCount <= 0) return
        val safePage = pdfPageIndex.coerceIn(0, state.pdfPageCount - 1)
        val slices = state.slices
        val sliceIndex = if (state.longPageSplitEnabled) {
            var idx = slices.indexOfFirst { it.pdfPageIndex == safePage }
            if (idx < 0) idx = slices.indexOfFirst { it.pdfPageIndex >= safePage }.coerceAtLeast(0)
            idx
        } else {
            safePage.coerceIn(0, slices.lastIndex.coerceAtLeast(0))
        }
        goToSlice(sliceIndex, readerSettings.value)
    }

    /**
     * Skips pages out of range, already rendered or already in flight. The width is clamped to
     * 96..240, and rendering runs on IO under renderMutex, sharing the book's handle.
     */
    fun requestPageThumbnail(pageIndex: Int, targetWidth: Int = 168) {
        val state = _uiState.value
        val book = state.book ?: return
        val path = book.path
        if (pageIndex !in 0 until state.pdfPageCount) return
        if (_pageThumbnails.value.containsKey(pageIndex) || thumbInFlight.contains(pageIndex)) return
        thumbInFlight.add(pageIndex)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                renderMutex.withLock {
                    val handle = openPdf(path)
                    handle.renderPage(pageIndex, targetWidth.coerceIn(96, 240))
                }
            }.onSuccess { bitmap -> synchronized(_pageThumbnails) {
                // The map is read and replaced under a lock, so requests finishing together on
                // different IO threads keep each other's thumbnails.
                thumbInFlight.remove(pageIndex)
                // toMutableMap keeps insertion order, so the first entry is the oldest thumbnail.
                // Example: adding a 49th removes and recycles the earliest one.
                val next = _pageThumbnails.value.toMutableMap()
                next[pageIndex] = bitmap
                // 超出上限时淘汰最早加入的缩略图
                while (next.size > THUMB_CACHE_LIMIT) {
                    val iterator = next.entries.iterator()
                    val entry = iterator.next()
                    iterator.remove()
                    if (!entry.value.isRecycled) entry.value.recycle()
                }
                _pageThumbnails.value = next
            } }.onFailure {
                // Clearing the in-flight mark on failure lets the page be requested again.
                thumbInFlight.remove(pageIndex)
            }
        }
    }

    /**
     * Takes the same lock as thumbnail insertion and recycles every bitmap. Clearing the in-flight
     * set lets all pages be requested again afterwards.
     */
    fun clearPageThumbnails() = synchronized(_pageThumbnails) {
        _pageThumbnails.value.values.forEach { bitmap ->
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        _pageThumbnails.value = emptyMap()
        thumbInFlight.clear()
    }

    companion object {
        /**
         * Upper bound on the number of thumbnails held in _pageThumbnails.
         */
        private const val THUMB_CACHE_LIMIT = 48
    }
}
