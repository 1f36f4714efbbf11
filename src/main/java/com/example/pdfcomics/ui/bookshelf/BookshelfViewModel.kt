/*
 * Backs the bookshelf screen by turning the repository's settings, shelf and item flows into
 * StateFlows and sending user actions back to the repository. The selected shelf is stored as a
 * string in the reader settings, with blank meaning the default shelf. That value drives which
 * item flow is observed and which shelf name is shown. Actions launch in viewModelScope and report
 * their outcome as a one-shot message in uiState, which the UI clears with clearMessage. A
 * separate search state runs a debounced PDF scan and can import a chosen hit.
 */
package com.example.pdfcomics.ui.bookshelf

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.pdfcomics.R
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.data.model.ShelfItem
import com.example.pdfcomics.data.repository.ComicRepository
import com.example.pdfcomics.data.repository.createBookshelf
import com.example.pdfcomics.data.repository.importFromUri
import com.example.pdfcomics.data.repository.moveBooksToShelf
import com.example.pdfcomics.data.repository.removeBooks
import com.example.pdfcomics.data.repository.renameBook
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The repository is the only data source. Every read and write below goes through it.
 */
class BookshelfViewModel(
    app: Application,
    internal val repository: ComicRepository
) : AndroidViewModel(app) {

    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * subscriber leaves. Until the first emission, and whenever nobody is subscribed at start,
     * value holds the default ReaderSettings().
     */
    val readerSettings: StateFlow<ReaderSettings> =
        repository.readerSettings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReaderSettings())

    /**
     * Null means the stored flag has not been read yet, so the UI can tell "unknown" apart from
     * "not done".
     */
    internal val _onboardingDone = MutableStateFlow<Boolean?>(null)
    val onboardingDone: StateFlow<Boolean?> = _onboardingDone.asStateFlow()

    internal val _privacyAccepted = MutableStateFlow<Boolean?>(null)
    val privacyAccepted: StateFlow<Boolean?> = _privacyAccepted.asStateFlow()

    val shelves: StateFlow<List<ComicFolder>> =
        repository.observeBookshelves().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A blank stored id becomes null. The empty string written by selectShelf(null) therefore
     * reads back as the default shelf.
     */
    val currentShelfId: StateFlow<String?> =
        readerSettings.map { it.currentShelfId.takeIf(String::isNotBlank) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The default shelf name is used both when no id is set and when the id is not in the list.
     * This covers the start, where shelves is still empty.
     */
    val currentShelfName: StateFlow<String> = combine(currentShelfId, shelves) { id, list ->
        if (id.isNullOrBlank()) getApplication<Application>().getString(R.string.shelf_default)
        else list.find { it.id == id }?.name ?: getApplication<Application>().getString(R.string.shelf_default)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), app.getString(R.string.shelf_default))

    /**
     * flatMapLatest drops the previous shelf's item flow as soon as the selected id changes, so
     * items from two shelves never mix.
     */
    val shelfItems: StateFlow<List<ShelfItem>> =
        currentShelfId.flatMapLatest { id ->
            if (id.isNullOrBlank()) repository.observeDefaultShelfItems()
            else repository.observeShelfItems(id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _uiState = MutableStateFlow(BookshelfUiState())
    val uiState: StateFlow<BookshelfUiState> = _uiState.asStateFlow()

    private val _pdfSearch = MutableStateFlow(PdfSearchUiState())
    val pdfSearch: StateFlow<PdfSearchUiState> = _pdfSearch.asStateFlow()

    /**
     * The pending search is kept so that a newer query or clearPdfSearch can cancel it.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // Taken together, the two checks set each flag to the stored value after every
            // emission. Null or false takes the stored value, false becomes true, and true stays
            // true only while storage also says true. So a stored false pulls back a local true
            // that was set before its write landed.
            repository.readerSettings.collect { prefs ->
                if (_onboardingDone.value == null || !prefs.onboardingCompleted) {
                    _onboardingDone.value = prefs.onboardingCompleted
                }
                if (_onboardingDone.value == false && prefs.onboardingCompleted) {
                    _onboardingDone.value = true
                }
                if (_privacyAccepted.value == null || !prefs.privacyAccepted) {
                    _privacyAccepted.value = prefs.privacyAccepted
                }
                if (_privacyAccepted.value == false && prefs.privacyAccepted) {
                    _privacyAccepted.value = true
                }
            }
        }
        viewModelScope.launch {
            // Runs once, when the ViewModel is created.
            repository.syncTitlesFromFileNames()
        }
        viewModelScope.launch {
            // If the selected shelf is not in the shelf list, the selection goes back to the
            // default shelf. The list is read fresh from the database, since the cached one starts
            // empty. collectLatest abandons an outdated check when a newer pair arrives.
            combine(currentShelfId, shelves) { id, list -> id to list }.collectLatest { (id, _) ->
                if (!id.isNullOrBlank() && repository.observeBookshelves().first().none { it.id == id }) {
                    // This writes an empty id, which currentShelfId maps to null, so the next
                    // check skips the blank id and stops.
                    selectShelf(null)
                }
            }
        }
        viewModelScope.launch {
            // all returns true on an empty list, so an empty shelf also triggers the migration.
            // The migration is called again on every emission that passes this test.
            shelfItems.collectLatest { items ->
                if (items.all { it.isBook }) {
                    repository.migrateLegacyAlbumsForDefaultShelf()
                }
            }
        }
    }

    /**
     * A null id is stored as an empty string, the same form currentShelfId treats as the default
     * shelf.
     */
    fun selectShelf(shelfId: String?) {
        viewModelScope.launch {
            repository.updateReaderSettings { it.copy(currentShelfId = shelfId ?: "") }
        }
    }

    /**
     * After a successful create, the new shelf is selected and the message uses the name returned
     * by the repository. On failure, the exception text is shown, or a fixed fallback text if it
     * has none.
     */
    fun createShelf(name: String) {
        viewModelScope.launch {
            runCatching { repository.createBookshelf(name) }
                .onSuccess { folder ->
                    selectShelf(folder.id)
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.shelf_created, folder.name)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "创建失败")
                }
        }
    }

    /**
     * Follows the same pattern: the result becomes a uiState message, and a failure without text
     * shows a fixed fallback.
     */
    fun renameShelf(shelfId: String, name: String) {
        viewModelScope.launch {
            runCatching { repository.renameFolder(shelfId, name) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.shelf_renamed)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "重命名失败")
                }
        }
    }

    /**
     * If the deleted shelf was the selected one, the selection falls back to the default shelf
     * after the repository call succeeds.
     */
    fun deleteShelf(shelfId: String) {
        viewModelScope.launch {
            runCatching { repository.dissolveFolder(shelfId) }
                .onSuccess {
                    if (currentShelfId.value == shelfId) selectShelf(null)
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.shelf_deleted)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "删除失败")
                }
        }
    }

    /**
     * An empty collection returns at once, with no coroutine and no message. The name in the
     * message comes from the cached shelves list, so an id that is missing there is reported as
     * the default shelf. For example, moving 3 paths to an unknown id reports 3 and the default
     * name.
     */
    fun moveBooksToShelf(paths: Collection<String>, shelfId: String?) {
        if (paths.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.moveBooksToShelf(paths.toList(), shelfId) }
                .onSuccess {
                    val shelfName = if (shelfId.isNullOrBlank()) {
                        getApplication<Application>().getString(R.string.shelf_default)
                    } else {
                        shelves.value.find { it.id == shelfId }?.name
                            ?: getApplication<Application>().getString(R.string.shelf_default)
                    }
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.shelf_moved, paths.size, shelfName)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "移动失败")
                }
        }
    }

    /**
     * Renames by the book's path. Success and failure are reported through the message, as in the
     * other actions.
     */
    fun renameBook(book: ComicBook, newTitle: String) {
        viewModelScope.launch {
            runCatching { repository.renameBook(book.path, newTitle) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.rename_comic_done)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "重命名失败")
                }
        }
    }

    /**
     * isLoading is set and any old message is cleared before the import starts. Both are reset
     * when it ends.
     */
    fun importFromUri(uri: Uri) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, message = null)
            // The shelf is read straight from the repository flow rather than from readerSettings.
            // The cached value can still be the default settings when nothing is subscribed.
            val shelfId = repository.readerSettings.first().currentShelfId.takeIf(String::isNotBlank)
            runCatching { repository.importFromUri(getApplication(), uri, shelfId) }
                .onSuccess { book ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        message = "已导入：${book.displayTitle}"
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        message = error.message ?: "导入失败"
                    )
                }
        }
    }

    fun scanLocal() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, message = null)
            // A blank bookshelf folder setting means no folder URI is passed to the scan.
            val folderUriStr = readerSettings.value.bookshelfFolderUri.takeIf { it.isNotBlank() }
            val folderUri = folderUriStr?.let { Uri.parse(it) }
            // Common download locations searched alongside the chosen bookshelf folder
            val dirs = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                File(Environment.getExternalStorageDirectory(), "Download"),
                File(Environment.getExternalStorageDirectory(), "Documents"),
                File(Environment.getExternalStorageDirectory(), "QQfile_recv"),
                File(Environment.getExternalStorageDirectory(), "Tencent/QQfile_recv"),
                File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/MicroMsg/Download"),
                File(Environment.getExternalStorageDirectory(), "BaiduNetdisk")
            )
            val result = repository.scanLocalPdfs(dirs, folderUri)
            // The message is chosen in priority order: newly added, then already known, then a
            // none-found text that depends on whether a folder was set. For example, added 0 and
            // found 4 gives the already-imported text with 4.
            val message = when {
                result.added > 0 -> getApplication<Application>().getString(R.string.scan_added, result.added)
                result.found > 0 -> getApplication<Application>().getString(R.string.scan_already_imported, result.found)
                folderUri != null -> getApplication<Application>().getString(R.string.scan_none_found_with_folder)
                else -> getApplication<Application>().getString(R.string.scan_none_found)
            }
            // The UI is told to suggest picking a bookshelf folder only when the scan found
            // nothing at all.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                message = message,
                suggestPickBookshelfFolder = result.found == 0
            )
        }
    }

    /**
     * Lets the UI reset the suggestion once it has been shown.
     */
    fun clearSuggestPickBookshelfFolder() {
        _uiState.value = _uiState.value.copy(suggestPickBookshelfFolder = false)
    }

    fun updatePdfSearchQuery(query: String) {
        // The query is stored at once, so the text shown keeps up with typing even while a search
        // is pending.
        _pdfSearch.value = _pdfSearch.value.copy(query = query)
        searchJob?.cancel()
        // A blank query resets results and flags but keeps the raw text the user typed.
        if (query.trim().isEmpty()) {
            _pdfSearch.value = PdfSearchUiState(query = query)
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job during this wait, so only a query left
            // unchanged for 280 ms is scanned. For example, typing "a" then "b" 100 ms apart scans
            // only "ab".
            delay(280)
            _pdfSearch.value = _pdfSearch.value.copy(isSearching = true)
            val matches = withContext(Dispatchers.IO) {
                // The scan runs on the IO dispatcher with the trimmed query and receives the IO
                // coroutine's scope.
                PdfScanTask(getApplication(), query.trim()).invoke(this)
            }
            val results = matches.map { scanned ->
                val path = scanned.path
                // A hit with no file path cannot be looked up, so it is marked as not imported.
                val book = path?.let { repository.getBook(it) }
                PdfSearchResult(
                    scanned = scanned,
                    alreadyImported = book != null,
                    bookPath = book?.path
                )
            }
            // searched stays true after the first finished search, so the UI can tell "no results"
            // apart from "not searched yet".
            _pdfSearch.value = _pdfSearch.value.copy(
                isSearching = false,
                results = results,
                searched = true
            )
        }
    }

    /**
     * The running job is cancelled first, so a search still in progress cannot write its results
     * over the reset state.
     */
    fun clearPdfSearch() {
        searchJob?.cancel()
        _pdfSearch.value = PdfSearchUiState()
    }

    /**
     * Returns the path of the book to open, trying three sources in turn: the path already stored
     * in the result, then a lookup by the scanned file path, then an import from the scanned URI
     * into the current shelf. It returns null when there is no URI or the import fails. A failed
     * import also sets an error message.
     */
    suspend fun openOrImportSearchResult(result: PdfSearchResult): String? {
        result.bookPath?.let { return it }
        result.scanned.path?.let { path ->
            repository.getBook(path)?.let { return it.path }
        }
        val uri = result.scanned.uri ?: return null
        return runCatching {
            // A null current shelf id imports into the default shelf.
            repository.importFromUri(getApplication(), uri, currentShelfId.value).path
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(message = error.message ?: "导入失败")
        }.getOrNull()
    }

    /**
     * Empty input returns at once. The success message counts paths.size as passed in.
     */
    fun deleteBooks(paths: Collection<String>) {
        if (paths.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.removeBooks(paths.toList()) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        message = getApplication<Application>().getString(R.string.delete_selected_done, paths.size)
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(message = error.message ?: "删除失败")
                }
        }
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    /**
     * The repository applies the transform to the stored settings. Derived flows such as
     * currentShelfId update when the new settings are emitted.
     */
    fun updateReaderSettings(transform: (ReaderSettings) -> ReaderSettings) {
        viewModelScope.launch {
            repository.updateReaderSettings(transform)
        }
    }

    /**
     * The flag is set locally before the write is saved, so the UI can move on at once. The init
     * collector later sees the stored true and keeps it.
     */
    fun completeOnboarding() {
        _onboardingDone.value = true
        viewModelScope.launch {
            repository.updateReaderSettings { it.copy(onboardingCompleted = true) }
        }
    }

    /**
     * Works like completeOnboarding, for the privacy flag.
     */
    fun acceptPrivacyPolicy() {
        _privacyAccepted.value = true
        viewModelScope.launch {
            repository.updateReaderSettings { it.copy(privacyAccepted = true) }
        }
    }
}
