/*
 * Drives ComicRepository the way the view models call it, on PDFs written by TestPdfs and imported
 * through HostStandIns document URIs. After each call it checks the files, database rows, covers
 * and per-book zoom. Imported copies live under filesDir/imports, so renames, name clashes and
 * removals are checked by path there, while the source under external storage must stay untouched.
 * The helpers pick, zoom and booksOn wrap suspend calls in runBlocking so they can sit inside
 * assertions. The last test writes rows straight through comicDao, so it can set up a large or
 * legacy state without importing real files.
 */
package com.example.pdfcomics.data

import android.os.Environment
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.TestPdfs
import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ShelfItem
import com.example.pdfcomics.data.repository.ComicRepository
import com.example.pdfcomics.data.repository.createBookshelf
import com.example.pdfcomics.data.repository.importFromUri
import com.example.pdfcomics.data.repository.importPdf
import com.example.pdfcomics.data.repository.moveBooksToShelf
import com.example.pdfcomics.data.repository.removeBook
import com.example.pdfcomics.data.repository.removeBooks
import com.example.pdfcomics.data.repository.renameBook
import com.example.pdfcomics.stubs.HostStandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The repository's rules, called as the view models call them, on PDFs made here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RepositoryRulesTest {
    private lateinit var app: PdfComicsApp
    private lateinit var repo: ComicRepository
    private val storage: File get() = Environment.getExternalStorageDirectory()
    /**
     * Where imported copies are placed; the expected paths below are built from it.
     */
    private val imports: File get() = File(app.filesDir, "imports")

    @Before
    fun setUp() {
        HostStandIns.install()
        app = RuntimeEnvironment.getApplication() as PdfComicsApp
        repo = app.comicRepository
    }

    /** Imports a PDF made at [name] under external storage, as the file picker hands it over. */
    private fun pick(name: String, pages: Int = 1): ComicBook = runBlocking {
        repo.importFromUri(app, HostStandIns.documentUriOf(TestPdfs.simple(File(storage, name), pages)))
    }

    /**
     * Cover file for a book path; length > 0 means a cover was written, and a missing file means
     * it was removed.
     */
    private fun cover(path: String) = CoverCache.getCoverFile(app, path)
    /**
     * Fails with a null-pointer error if getBookZoom returns null; after removal or a zero zoom
     * the tests expect 0 instead.
     */
    private fun zoom(path: String) = runBlocking { repo.getBookZoom(path)!! }
    /**
     * Paths of the books on a shelf, or on the default shelf for null; every item must be a book
     * or the cast fails.
     */
    private fun booksOn(id: String?) = runBlocking {
        (if (id == null) repo.observeDefaultShelfItems() else repo.observeShelfItems(id)).first()
            .map { (it as ShelfItem.Book).comic.path }.toSet()
    }

    @Test
    fun zoomIsKeptPerBookMovesOnRenameAndGoesWithTheBook() = runBlocking<Unit> {
        val a = pick("Download/Vol 1.pdf", 2)
        val b = pick("Download/Vol 2.pdf", 2)
        // The cover already exists when the import returns.
        assertTrue(cover(a.path).length() > 0)
        repo.setBookZoom(a.path, 0.6f)
        repo.setBookZoom(b.path, 0.3f)
        assertEquals(0.6f, zoom(a.path), 1e-4f)
        assertEquals(0.3f, zoom(b.path), 1e-4f)
        // Values above 1 are stored as 1.
        repo.setBookZoom(b.path, 7f)
        assertEquals("clamped", 1f, zoom(b.path), 1e-4f)
        repo.setBookZoom(b.path, 0f)
        assertEquals("zero forgets", 0f, zoom(b.path), 0f)

        // Surrounding spaces are trimmed from both the new file name and the title.
        val renamed = repo.renameBook(a.path, "  Vol 1 新版 ")
        assertEquals(File(imports, "Vol 1 新版.pdf").absolutePath, renamed.path)
        assertEquals("Vol 1 新版", renamed.title)
        assertFalse(File(a.path).exists())
        assertTrue(File(renamed.path).exists())
        assertNull(repo.getBook(a.path))
        assertEquals(2, repo.getBook(renamed.path)!!.totalPages)
        // The zoom moves with the book: the old path reads 0 and the new one keeps 0.6.
        assertEquals(0f, zoom(a.path), 0f)
        assertEquals(0.6f, zoom(renamed.path), 1e-4f)
        assertFalse(cover(a.path).exists())
        assertTrue(cover(renamed.path).length() > 0)
        // Renaming to its own name is no clash; characters a file name can't hold become "_".
        assertEquals(renamed.path, repo.renameBook(renamed.path, "Vol 1 新版").path)
        assertEquals(File(imports, "A_B_.pdf").absolutePath, repo.renameBook(renamed.path, "A/B?").path)

        // Removing the book clears its zoom as well.
        repo.removeBook(File(imports, "A_B_.pdf").path)
        assertEquals(0f, zoom(File(imports, "A_B_.pdf").path), 0f)
    }

    @Test
    fun renameRejectsBlankAndClashingNamesAndChangesNothing() = runBlocking<Unit> {
        val one = pick("Download/One.pdf")
        val two = pick("Download/Two.pdf")
        repo.setBookZoom(one.path, 0.4f)
        // Messages are compared exactly, so they must match the repository's text.
        assertEquals("名称不能为空", runCatching { repo.renameBook(one.path, "  ") }.exceptionOrNull()?.message)
        // The clash check trims first, so " Two " clashes with Two.
        assertEquals("已存在同名文件", runCatching { repo.renameBook(one.path, " Two ") }.exceptionOrNull()?.message)
        // Renaming a path that has no book fails too.
        assertTrue(runCatching { repo.renameBook(File(imports, "None.pdf").path, "X") }.isFailure)
        // After the three failed calls, titles, files and zoom are unchanged.
        assertEquals("One", repo.getBook(one.path)!!.title)
        assertEquals("Two", repo.getBook(two.path)!!.title)
        assertTrue(File(one.path).exists() && File(two.path).exists())
        assertEquals(0.4f, zoom(one.path), 1e-4f)
    }

    @Test
    fun importsGetUniqueSafeNamesAndANonPdfRecordsNothing() = runBlocking<Unit> {
        val first = pick("Download/Same.pdf", 2)
        val second = pick("Documents/Same.pdf", 3)
        assertEquals(File(imports, "Same.pdf").absolutePath, first.path)
        // A second file with the same name gets _1 rather than replacing the first.
        assertEquals(File(imports, "Same_1.pdf").absolutePath, second.path)
        assertEquals("the first copy is not overwritten", 2, repo.getBook(first.path)!!.totalPages)
        assertEquals(3, repo.getBook(second.path)!!.totalPages)
        // The colon becomes _ and, with no extension given, .pdf is added.
        assertEquals(File(imports, "Vol_3.pdf").absolutePath, pick("Download/Vol:3").path)
        // Progress stays within the pages; importing again (as a scan does) keeps progress and shelf.
        val shelf = repo.createBookshelf("S")
        repo.moveBooksToShelf(listOf(first.path), shelf.id)
        // Page 99 of a two-page book; importing the same path again returns lastPage 1, the last
        // page's index, and keeps the shelf.
        repo.updateProgress(first.path, 99)
        assertEquals(1, repo.importPdf(first.path).lastPage)
        assertEquals(setOf(first.path), booksOn(shelf.id))

        // Book count before the failed imports, to show none of them adds a row.
        val before = repo.observeBooks().first().size
        val notPdf = File(storage, "Download/notes.pdf").apply { writeText("plain text, not a PDF") }
        val text = File(storage, "Download/readme.txt").apply { writeText("plain text") }
        // A .pdf name with text inside fails after it has been copied.
        assertTrue(runCatching { repo.importFromUri(app, HostStandIns.documentUriOf(notPdf)) }.isFailure)
        assertFalse("a copy that does not import is deleted", File(imports, "notes.pdf").exists())
        assertTrue(runCatching { repo.importFromUri(app, HostStandIns.documentUriOf(text)) }.isFailure)
        // A direct import of a non-PDF path throws IllegalArgumentException.
        assertTrue(runCatching { repo.importPdf(text.path) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(before, repo.observeBooks().first().size)
    }

    @Test
    fun removalDeletesRecordCoverZoomAndOnlyTheImportedCopy() = runBlocking<Unit> {
        val source = File(storage, "Download/Keep.pdf")
        val imported = pick("Download/Keep.pdf")
        // Beside the imports folder, with a name it starts with: not an imported copy.
        val outsideFile = TestPdfs.simple(File(app.filesDir, "importsX/Out.pdf"), 1)
        val outside = repo.importPdf(outsideFile.path)
        val paths = listOf(imported.path, outside.path)
        paths.forEach {
            repo.setBookZoom(it, 0.5f)
            assertTrue(cover(it).length() > 0)
        }

        // The imported path is listed twice; removal must still succeed.
        repo.removeBooks(paths + imported.path)
        paths.forEach {
            assertNull(repo.getBook(it))
            assertFalse(cover(it).exists())
            assertEquals(0f, zoom(it), 0f)
        }
        // Only the copy inside imports is deleted; the file beside it and the original in Download
        // stay.
        assertFalse(File(imported.path).exists())
        assertTrue(outsideFile.exists())
        assertTrue(source.exists())
    }

    @Test
    fun shelfNamesAreTrimmedAndTruncated() = runBlocking<Unit> {
        // Twelve characters after trimming: the first ten are kept and … is added.
        val shelf = repo.createBookshelf("  一二三四五六七八九十拾壹  ")
        assertEquals("一二三四五六七八九十…", shelf.name)
        // Exactly ten characters are kept whole.
        assertEquals("正好十个字的书架名字", repo.createBookshelf("正好十个字的书架名字").name)
        // A blank name at creation becomes 新书架, while a blank rename below becomes 书架.
        assertEquals("新书架", repo.createBookshelf("   ").name)
        fun name() = runBlocking { repo.observeBookshelves().first().single { it.id == shelf.id }.name }
        repo.renameFolder(shelf.id, "abcdefghijklmnop")
        assertEquals("abcdefghij…", name())
        repo.renameFolder(shelf.id, " ")
        assertEquals("书架", name())
        // Renaming an unknown shelf id fails.
        assertTrue(runCatching { repo.renameFolder("no-such-shelf", "x") }.isFailure)
    }

    @Test
    fun booksMoveInBatchesAndBooksOfGoneShelvesReturnToTheDefaultShelf() = runBlocking<Unit> {
        val shelf = repo.createBookshelf("批量")
        // Rows as earlier imports left them (importing 170 real files would only slow the test).
        val paths = (1..170).map { File(app.filesDir, "many/b$it.pdf").path }
        // Rows upserted straight into comicDao, with no files behind them.
        paths.forEach { repo.comicDao.upsert(ComicEntity(it, "b", 1, 0, 0L, null)) }

        // Five duplicates and an empty path come along, and all 170 real paths still land on the
        // shelf.
        repo.moveBooksToShelf(paths + paths.take(5) + "", shelf.id)
        assertEquals(paths.toSet(), booksOn(shelf.id))
        // A move to an unknown shelf fails and leaves all 170 where they were.
        assertTrue(runCatching { repo.moveBooksToShelf(paths.take(3), "no-such-shelf") }.isFailure)
        assertEquals(170, booksOn(shelf.id).size)
        // A null target returns books to the default shelf.
        repo.moveBooksToShelf(paths.drop(2), null)
        assertEquals(paths.take(2).toSet(), booksOn(shelf.id))
        assertTrue(booksOn(null).containsAll(paths.drop(2)))

        // Books still naming a shelf that no longer exists (an older version's albums).
        repo.comicDao.setFolderForPaths(paths.drop(2).take(3), "gone-shelf")
        assertFalse(booksOn(null).contains(paths[2]))
        // The migration brings them back to the default shelf and leaves books on a real shelf
        // alone.
        repo.migrateLegacyAlbumsForDefaultShelf()
        assertTrue(booksOn(null).containsAll(paths.drop(2).take(3)))
        assertEquals(paths.take(2).toSet(), booksOn(shelf.id))
    }
}
