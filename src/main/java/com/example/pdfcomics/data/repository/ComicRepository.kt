/*
 * Keeps a Room-backed library of PDF comics and the shelves (folder rows) that group them. Books
 * are keyed by absolute file path, and shelves by a random UUID string. PDFs come in three ways:
 * from a file path, from a content URI copied into the app's private "comics" directory, or from a
 * scan that merges several sources before importing. Most reads and writes switch to
 * Dispatchers.IO. Moving a book onto a shelf also sets that shelf's updatedAt to the book's
 * lastReadAt. Reading progress, per-book zoom and reader settings are passed through to the DAO or
 * to ReaderPreferences.
 */
package com.example.pdfcomics.data.repository

import android.content.ContentResolver
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.example.pdfcomics.core.scan.DocumentTreePdfScanner
import com.example.pdfcomics.core.scan.LocalComicScanner
import com.example.pdfcomics.core.scan.MediaStorePdfScanner
import com.example.pdfcomics.core.scan.ScannedPdf
import com.example.pdfcomics.data.local.dao.ComicDao
import com.example.pdfcomics.data.local.dao.ComicFolderDao
import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.local.entity.ComicFolderEntity
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.data.model.ShelfItem
import com.example.pdfcomics.data.settings.ReaderPreferences
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The DAOs and helpers are internal, and each observe method hands this instance to its flow
 * wrapper along with the DAO flow.
 */
class ComicRepository(
    internal val appContext: Context,
    internal val comicDao: ComicDao,
    internal val comicFolderDao: ComicFolderDao,
    internal val readerPreferences: ReaderPreferences,
) {
    val readerSettings: Flow<ReaderSettings> = readerPreferences.settings

    fun observeBooks(): Flow<List<ComicBook>> =
        ObserveBooksFlow(comicDao.observeAll(), this)

    /** 书架列表。 */
    fun observeBookshelves(): Flow<List<ComicFolder>> =
        BookshelvesFlow(comicFolderDao.observeAll(), this)

    /** 当前书架下的漫画；[shelfId] 为空表示根列表。 */
    fun observeShelfItems(shelfId: String?): Flow<List<ShelfItem>> {
        // A null, empty or whitespace-only shelfId all select the root books, so "" and "  "
        // behave like null.
        val booksFlow = if (shelfId.isNullOrBlank()) {
            comicDao.observeRootBooks()
        } else {
            comicDao.observeBooksInFolder(shelfId)
        }
        return ShelfItemsFlow(booksFlow, this)
    }

    /** 默认书架：不属于任何书架的漫画。 */
    fun observeDefaultShelfItems(): Flow<List<ShelfItem>> =
        ShelfItemsFlow(comicDao.observeRootBooks(), this)

    fun observeFolderBooks(folderId: String): Flow<List<ComicBook>> =
        FolderBooksFlow(comicDao.observeBooksInFolder(folderId), this)

    /**
     * Only rows with a blank title are rewritten, and only when the derived name is non-blank. For
     * example, path "/x/My Comic .pdf" gets the title "My Comic".
     */
    suspend fun syncTitlesFromFileNames() {
        withContext(Dispatchers.IO) {
            comicDao.getAllOnce().forEach { entity ->
                if (entity.title.isBlank()) {
                    val name = File(entity.path).nameWithoutExtension.trim()
                    if (name.isNotBlank()) {
                        comicDao.upsert(entity.copy(title = name))
                    }
                }
            }
        }
    }

    suspend fun importPdfBasic(path: String, shelfId: String? = null): ComicBook =
        withContext(Dispatchers.IO) {
            val file = File(path)
            // The extension check ignores case, so "A.PDF" passes. A missing or non-PDF file
            // throws IllegalArgumentException before any lookup.
            require(file.exists() && file.extension.equals("pdf", true)) { "仅支持 PDF 文件" }

            val existing = comicDao.findByPath(file.absolutePath)
            // A stored row with pages is returned unchanged, and shelfId is ignored for it. A row
            // with 0 pages is imported again and keeps its lastPage and lastReadAt.
            if (existing != null && existing.totalPages > 0) {
                return@withContext existing.toModel()
            }

            var title = file.nameWithoutExtension.trim()
            // The full name is the fallback when the stem is blank. For example, a file named
            // ".pdf" has an empty nameWithoutExtension, so its title becomes ".pdf".
            if (title.isBlank()) title = file.name

            // use closes the renderer and its descriptor, and the descriptor also when the renderer
            // fails. If the file is not a readable PDF, this throws before any row is written.
            val totalPages = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { it.pageCount }
            }

            // coverCacheKey is always null here, so a re-imported row loses any earlier cover key.
            val book = ComicBook(
                path = file.absolutePath,
                title = title,
                totalPages = totalPages,
                lastPage = existing?.lastPage ?: 0,
                lastReadAt = existing?.lastReadAt ?: 0L,
                coverCacheKey = null,
            )
            // The shelfId argument is written as given, so re-importing a zero-page row with the
            // default null puts it in the root list.
            comicDao.upsert(
                ComicEntity(
                    book.path,
                    book.title,
                    book.totalPages,
                    book.lastPage,
                    book.lastReadAt,
                    book.coverCacheKey,
                    shelfId,
                ),
            )
            book
        }

    /** 从 SAF 复制到内置目录后导入。 */
    suspend fun importFromUriBasic(context: Context, uri: Uri, shelfId: String? = null): ComicBook =
        withContext(Dispatchers.IO) {
            val comicsDir = File(appContext.filesDir, "comics").apply { mkdirs() }
            val displayName = resolvePdfFileName(context, uri)
            // The copy never overwrites an earlier import with the same display name. It gets a
            // numbered name instead.
            val target = uniqueImportFile(comicsDir, displayName)

            // A null stream from the resolver raises IllegalStateException, and no target file is
            // written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: error("无法读取文件")

            // A copy that does not import is deleted, so a later scan does not copy it again.
            runCatching { importPdf(target.absolutePath, shelfId) }.onFailure { target.delete() }.getOrThrow()
        }

    suspend fun scanLocalPdfs(
        directories: List<File> = emptyList(),
        treeUri: Uri? = null,
    ): ScanResult = withContext(Dispatchers.IO) {
        val all = comicDao.getAllOnce()
        // Stored titles, or the file stem when a title is blank, are the keys that URI-only
        // candidates are checked against.
        val existingPaths = all.map { it.path }.toMutableSet()
        val existingTitles = all
            .map { it.title.ifBlank { File(it.path).nameWithoutExtension } }
            .toMutableSet()
        // Insertion order is kept, and the first source to add a key wins. So tree results take
        // priority over MediaStore, and MediaStore over the directory scan.
        val candidates = linkedMapOf<String, ScannedPdf>()

        // 依次收集所选目录树、MediaStore 与本地目录中的 PDF，按路径或 URI 去重。
        treeUri?.let { uri ->
            runCatching { DocumentTreePdfScanner.scan(appContext, uri) }
                .getOrDefault(emptyList())
                .forEach { candidates.putIfAbsentPdf(it) }
        }

        // A failing MediaStore or tree scan counts as an empty list, so the other sources still
        // run.
        runCatching { MediaStorePdfScanner.scan(appContext) }
            .getOrDefault(emptyList())
            .forEach { pdf -> candidates.putIfAbsentPdf(pdf) }

        if (directories.isNotEmpty()) {
            LocalComicScanner.scan(directories).forEach { path ->
                val f = File(path)
                // Directory results carry a path and no URI, so they take the path branch below.
                candidates.putIfAbsentPdf(ScannedPdf(path, null, f.name, f.length()))
            }
        }

        var imported = 0
        // Each candidate runs in its own runCatching. A failed import is skipped silently and is
        // not counted.
        for (pdf in candidates.values) {
            runCatching {
                val path = pdf.path
                when {
                    path == null -> {
                        // A candidate with neither a path nor a URI is skipped, though
                        // putIfAbsentPdf already drops such entries.
                        val uri = pdf.uri ?: return@runCatching
                        // The key is the display name without its last extension, for example "Vol
                        // 1.pdf" gives "Vol 1". A blank result falls back to "pdf_" plus the URI's
                        // last segment. The URI is imported only when no known title matches that
                        // key.
                        val key = pdf.displayName.substringBeforeLast('.').trim()
                            .ifBlank { "pdf_${uri.lastPathSegment}" }
                        if (key !in existingTitles) {
                            importFromUri(appContext, uri)
                            imported++
                            existingTitles.add(key)
                        }
                    }
                    else -> {
                        // 已有路径也重新导入，只统计新增的。
                        val isNew = path !in existingPaths
                        // importPdf runs for every path candidate, but only paths not seen before
                        // raise the count.
                        importPdf(path)
                        if (isNew) {
                            imported++
                            existingPaths.add(path)
                            existingTitles.add(File(path).nameWithoutExtension)
                        }
                    }
                }
            }
        }

        // The first number counts all distinct candidates, including ones skipped as duplicates or
        // that failed to import.
        ScanResult(candidates.size, imported)
    }

    suspend fun updateProgress(path: String, page: Int) {
        withContext(Dispatchers.IO) {
            // An unknown path is a no-op.
            val entity = comicDao.findByPath(path) ?: return@withContext
            comicDao.upsert(
                entity.copy(
                    lastPage = page.coerceIn(0, (entity.totalPages - 1).coerceAtLeast(0)),
                    lastReadAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    suspend fun getBookZoom(path: String): Float? =
        withContext(Dispatchers.IO) { readerPreferences.getBookZoom(path) }

    suspend fun setBookZoom(path: String, zoomLevel: Float) {
        withContext(Dispatchers.IO) { readerPreferences.setBookZoom(path, zoomLevel) }
    }

    /**
     * Unlike its neighbours, this runs on the caller's dispatcher.
     */
    suspend fun getBook(path: String): ComicBook? =
        comicDao.findByPath(path)?.toModel()

    suspend fun removeBookBasic(path: String) {
        withContext(Dispatchers.IO) {
            // The delete runs only when a row for the path exists.
            comicDao.findByPath(path)?.let {
                comicDao.delete(path)
            }
        }
    }

    suspend fun removeBooksBasic(paths: List<String>) {
        withContext(Dispatchers.IO) {
            paths.forEach { path -> removeBook(path) }
        }
    }

    /** 重命名库内标题。 */
    suspend fun renameBookBasic(oldPath: String, newTitle: String): ComicBook =
        withContext(Dispatchers.IO) {
            // A missing row raises IllegalStateException.
            val entity = comicDao.findByPath(oldPath)
                ?: error("找不到书籍")
            // A blank newTitle keeps the current title, so require fails only if the stored title
            // is blank too. The path is never changed.
            val safeTitle = newTitle.trim().ifBlank { entity.title }
            require(safeTitle.isNotBlank()) { "名称不能为空" }

            val updated = entity.copy(
                title = safeTitle,
            )
            comicDao.upsert(updated)
            updated.toModel()
        }

    suspend fun updateReaderSettings(transform: (ReaderSettings) -> ReaderSettings) {
        readerPreferences.update(transform)
    }

    /** 将漫画移入收藏夹。 */
    suspend fun moveBookToFolder(bookPath: String, folderId: String) {
        withContext(Dispatchers.IO) {
            // An unknown book is ignored. The folder id is not checked here, and touchFolder skips
            // a missing folder.
            val book = comicDao.findByPath(bookPath) ?: return@withContext
            comicDao.setFolder(bookPath, folderId)
            // The shelf's updatedAt becomes the book's lastReadAt, not the current time.
            touchFolder(folderId, book.lastReadAt)
        }
    }

    /** 从收藏夹移回书架根列表。 */
    suspend fun moveBookToRoot(bookPath: String) {
        withContext(Dispatchers.IO) {
            comicDao.setFolder(bookPath, null)
        }
    }

    /** 批量移入书架；[shelfId]=null 表示书架主列表（无 folder）。 */
    suspend fun moveBooksToShelfBasic(paths: List<String>, shelfId: String?) {
        withContext(Dispatchers.IO) {
            paths.forEach { path ->
                val book = comicDao.findByPath(path) ?: return@forEach
                // A null shelfId clears the folder and leaves every shelf timestamp unchanged.
                if (shelfId == null) {
                    comicDao.setFolder(path, null)
                } else {
                    comicDao.setFolder(path, shelfId)
                    touchFolder(shelfId, book.lastReadAt)
                }
            }
        }
    }

    /** 新建书架。 */
    suspend fun createBookshelfBasic(name: String): ComicFolder =
        withContext(Dispatchers.IO) {
            // A blank name becomes "未命名书架" and is then truncated like any other name.
            val trimmed = name.trim().ifBlank { "未命名书架" }
            val displayName = truncateFolderName(trimmed)
            val now = System.currentTimeMillis()
            // Both timestamp arguments get the same now value.
            val entity = ComicFolderEntity(
                UUID.randomUUID().toString(),
                displayName,
                now,
                now,
            )
            comicFolderDao.upsert(entity)
            entity.toModel()
        }

    /** 删除书架，内部漫画移回书架主列表。 */
    suspend fun dissolveFolder(folderId: String) {
        withContext(Dispatchers.IO) {
            // Books are moved to the root before the folder row is deleted.
            comicDao.getBooksInFolder(folderId).forEach { entity ->
                comicDao.setFolder(entity.path, null)
            }
            comicFolderDao.delete(folderId)
        }
    }

    /** 书架已不存在的漫画移回默认书架；没有这样的漫画时不写库，可反复调用。 */
    suspend fun migrateLegacyAlbumsForDefaultShelf() {
        withContext(Dispatchers.IO) {
            comicDao.clearMissingFolders()
        }
    }

    suspend fun renameFolder(folderId: String, name: String) {
        withContext(Dispatchers.IO) {
            val entity = comicFolderDao.findById(folderId) ?: error("书架不存在")
            // A blank rename falls back to "书架", not the default used by createBookshelfBasic.
            val trimmed = name.trim().ifBlank { "书架" }
            comicFolderDao.upsert(
                entity.copy(
                    name = truncateFolderName(trimmed),
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * This does not switch dispatcher itself. Its callers here call it inside
     * withContext(Dispatchers.IO).
     */
    internal suspend fun touchFolder(folderId: String, at: Long = System.currentTimeMillis()) {
        comicFolderDao.findById(folderId)?.let { entity ->
            comicFolderDao.upsert(entity.copy(updatedAt = at))
        }
    }

    internal fun truncateFolderName(raw: String): String {
        val trimmed = raw.trim().ifBlank { "书架" }
        // Length counts UTF-16 chars. A 12-char name becomes its first 10 chars plus "…", 11 in
        // all.
        return if (trimmed.length <= 10) {
            trimmed
        } else {
            trimmed.take(10) + "…"
        }
    }

    internal fun ComicFolderEntity.toModel(): ComicFolder =
        ComicFolder(id = id, name = name, updatedAt = updatedAt)

    internal fun ComicEntity.toModel(): ComicBook =
        ComicBook(
            path = path,
            title = title,
            totalPages = totalPages,
            lastPage = lastPage,
            lastReadAt = lastReadAt,
            coverCacheKey = coverCacheKey,
        )

    internal fun ComicBook.withFileTitle(): ComicBook {
        if (title.isNotBlank()) return this
        val name = File(path).nameWithoutExtension.trim()
        return if (name.isNotBlank()) copy(title = name) else this
    }

    /**
     * The JvmName is needed because the extension ComicEntity.toModel() compiles to the same JVM
     * signature as this overload.
     */
    @JvmName("toModelOf")
    internal fun toModel(entity: ComicEntity): ComicBook = entity.toModel()

    @JvmName("toModelOf")
    internal fun toModel(entity: ComicFolderEntity): ComicFolder = entity.toModel()

    @JvmName("withFileTitleOf")
    internal fun withFileTitle(book: ComicBook): ComicBook = book.withFileTitle()

    internal fun fileTitle(file: File): String =
        file.nameWithoutExtension.trim().ifBlank { file.name }

    /**
     * The name comes from DISPLAY_NAME first, then the URI's last path segment, then a timestamped
     * "import_….pdf". ".pdf" is added when missing, so "scan" becomes "scan.pdf".
     */
    internal fun resolvePdfFileName(context: Context, uri: Uri): String {
        val resolver: ContentResolver = context.contentResolver
        var name: String? = null
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (col >= 0 && cursor.moveToFirst()) {
                name = cursor.getString(col)
            }
        }
        val safe = sanitizeFileName(name)
            ?: sanitizeFileName(uri.lastPathSegment)
            ?: "import_${System.currentTimeMillis()}.pdf"
        return if (safe.endsWith(".pdf", ignoreCase = true)) safe else "$safe.pdf"
    }

    private fun sanitizeFileName(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Each of \ / : * ? " < > | becomes "_", so "a/b.pdf" becomes "a_b.pdf". A result that is
        // blank after trimming becomes null, which moves on to the next fallback.
        val cleaned = raw.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        return cleaned.ifBlank { null }
    }

    /**
     * If "x.pdf" exists, the names tried are "x_1.pdf", then "x_2.pdf" and so on, until one is
     * free. A blank extension is replaced by "pdf".
     */
    internal fun uniqueImportFile(dir: File, fileName: String): File {
        var target = File(dir, fileName)
        if (!target.exists()) return target
        val base = target.nameWithoutExtension
        val ext = target.extension.ifBlank { "pdf" }
        var index = 1
        while (target.exists()) {
            target = File(dir, "${base}_$index.$ext")
            index++
        }
        return target
    }

    private fun LinkedHashMap<String, ScannedPdf>.putIfAbsentPdf(pdf: ScannedPdf) {
        // The path is the key when present, otherwise the URI string. A candidate with neither
        // gets a blank key and is dropped.
        val key = pdf.path ?: pdf.uri?.toString().orEmpty()
        if (key.isNotBlank()) putIfAbsent(key, pdf)
    }
}
