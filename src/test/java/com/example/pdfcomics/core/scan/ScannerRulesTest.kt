/*
 * Exercises the three PDF scanners and FavoriteImageSaver on files written under Robolectric's
 * external storage. setUp runs HostStandIns.install before anything else, and the tree and
 * document URIs come from HostStandIns. The first test builds one folder of files that should be
 * listed and files that should be filtered out, then checks the local, document-tree and
 * MediaStore scanners against the same names. The other tests save a generated bitmap and read
 * back names, shown paths and newest-first order from the default folder or a chosen tree folder.
 */
package com.example.pdfcomics.core.scan

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import com.example.pdfcomics.core.export.FavoriteImageSaver
import com.example.pdfcomics.stubs.HostStandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The scanners' filters and the favorite saver's names, on files made under external storage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerRulesTest {
    private lateinit var app: Application
    private val storage: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        HostStandIns.install()
        app = RuntimeEnvironment.getApplication()
    }

    /**
     * Writes size bytes of 'x' and creates the parent folders; the default 9000 bytes passes the
     * scanners' size floor, and 100 does not.
     */
    private fun file(dir: File, name: String, size: Int = 9000): File =
        File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { 'x'.code.toByte() }) }

    @Test
    fun scannersListOnlyComicSizedPdfsOutsideHiddenAndDeepFolders() {
        val root = File(storage, "Download/Comics")
        // Listed: a plain name, an upper-case .PDF, a file four folders down and a zero-byte file.
        val good = listOf("Alpha Comic.pdf", "beta.PDF", "a/b/c/d/Deep4.pdf").map { file(root, it) } + file(root, "Empty.pdf", 0)
        // Filtered out: names the scanners reject, non-PDF extensions and a 100-byte PDF.
        val junk = listOf("Invoice 2024.pdf", "term Paper.pdf", "cover.jpg", "vol.cbz").map { file(root, it) } + file(root, "tiny.pdf", 100)
        // Inside a dot folder, so it is skipped.
        file(root, ".cache/hidden.pdf")
        // Five folders down, one level deeper than Deep4, so it is skipped.
        file(root, "a/b/c/d/e/Deep5.pdf")
        val goodNames = good.map { it.name }.toSet()
        val junkNames = junk.map { it.name }

        // The repeated root and the missing folder must neither duplicate results nor make the
        // scan fail.
        val local = LocalComicScanner.scan(listOf(root, root, File(storage, "missing")))
        assertEquals(good.map { it.absolutePath }.toSet(), local.toSet())
        assertEquals("overlapping roots list a file once", local.size, local.toSet().size)

        // Tree results carry only a content URI; exactly the four listed files are found.
        val tree = DocumentTreePdfScanner.scan(app, HostStandIns.treeUriOf(root))
        assertEquals(goodNames, tree.map { it.displayName }.toSet())
        assertEquals(4, tree.size)
        assertTrue(tree.all { it.path == null && it.uri != null })
        // A tree's display name is its folder's name.
        assertEquals("Comics", DocumentTreePdfScanner.displayName(app, HostStandIns.treeUriOf(root)))

        // MediaStore lists every folder; Download files come from both Files and Downloads, once.
        val media = MediaStorePdfScanner.scan(app)
        val mediaNames = media.map { it.displayName }
        // The check is containment, since MediaStore may list matching files from anywhere in
        // storage.
        assertTrue(mediaNames.toString(), mediaNames.containsAll(goodNames))
        assertTrue(mediaNames.toString(), mediaNames.none { it in junkNames })
        assertEquals(mediaNames.size, mediaNames.toSet().size)
        assertTrue(media.all { it.path != null && File(it.path!!).exists() && it.uri != null })

        // Search trims and ignores case, so "  ALPHA " finds only Alpha Comic.pdf.
        assertEquals(listOf("Alpha Comic.pdf"), MediaStorePdfScanner.search(app, "  ALPHA ").map { it.displayName })
        assertTrue(MediaStorePdfScanner.search(app, "   ").isEmpty())
        assertTrue("filters hold in search", MediaStorePdfScanner.search(app, "invoice").isEmpty())
    }

    /**
     * A fresh 40×60 bitmap on every read, so each save gets its own.
     */
    private val bitmap: Bitmap get() = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }

    @Test
    fun favoriteSaverNamesFilesReplacesRepeatsAndListsNewestFirst() {
        // The slash and question mark become underscores; the other characters are kept.
        val first = FavoriteImageSaver.save(app, bitmap, "My/Book?_第3页").getOrThrow()
        val again = FavoriteImageSaver.save(app, bitmap, "My/Book?_第3页").getOrThrow()
        val folder = File(storage, "favorite")
        assertEquals(File(folder, "My_Book__第3页.jpg"), first.file)
        // For a save to the default folder, the shown path is the file's absolute path.
        assertEquals(first.file!!.absolutePath, first.displayPath)
        assertEquals("a repeat save replaces the file", first.file, again.file)
        // The replaced file still decodes at the bitmap's 60 px height.
        assertEquals(60, BitmapFactory.decodeFile(again.file!!.path).height)
        // A blank title falls back to comic_page.jpg; a name already ending in .JPEG gets no
        // second extension.
        assertEquals("comic_page.jpg", FavoriteImageSaver.save(app, bitmap, "  ").getOrThrow().file!!.name)
        assertEquals("x.JPEG", FavoriteImageSaver.save(app, bitmap, "x.JPEG").getOrThrow().file!!.name)
        // A non-image file in the folder; the listing below leaves it out.
        file(folder, "notes.txt")
        assertEquals(setOf("My_Book__第3页.jpg", "comic_page.jpg", "x.JPEG", "notes.txt"), folder.list()!!.toSet())

        // Times set so that newest-first order differs from save order.
        File(folder, "x.JPEG").setLastModified(1_000_000_000_000)
        File(folder, "comic_page.jpg").setLastModified(1_300_000_000_000)
        File(folder, "My_Book__第3页.jpg").setLastModified(1_200_000_000_000)
        assertEquals(
            listOf("comic_page.jpg", "My_Book__第3页.jpg", "x.JPEG"),
            FavoriteImageSaver.listFavorites(app).map { it.name },
        )
    }

    @Test
    fun favoriteSaverWritesIntoTheChosenFolderOnly() {
        val dir = File(storage, "Pictures/Mine").apply { mkdirs() }
        val tree = HostStandIns.treeUriOf(dir).toString()
        // A chosen folder is passed as its tree URI string.
        val saved = FavoriteImageSaver.save(app, bitmap, "p_第1页", tree).getOrThrow()
        FavoriteImageSaver.save(app, bitmap, "p_第1页", tree).getOrThrow()
        FavoriteImageSaver.save(app, bitmap, "p_第2页", tree).getOrThrow()
        // The shown path is the folder name plus the file name; there is no File, only a content
        // URI.
        assertEquals("Mine/p_第1页.jpg", saved.displayPath)
        assertNull(saved.file)
        assertNotNull(saved.contentUri)
        // The repeated save left a single p_第1页.jpg, not a second copy.
        assertEquals(setOf("p_第1页.jpg", "p_第2页.jpg"), dir.list()!!.toSet())
        File(dir, "p_第1页.jpg").setLastModified(1_500_000_000_000)
        File(dir, "p_第2页.jpg").setLastModified(1_400_000_000_000)
        assertEquals(listOf("p_第1页.jpg", "p_第2页.jpg"), FavoriteImageSaver.listFavorites(app, tree).map { it.name })

        // A chosen folder that cannot be written fails; nothing goes to the default folder instead.
        val failed = FavoriteImageSaver.save(app, bitmap, "q", HostStandIns.treeUriOf(File(storage, "Gone")).toString())
        // The failure comes back in the Result rather than as a throw, and its message begins with
        // the text shown.
        assertTrue(failed.exceptionOrNull()?.message.orEmpty().startsWith("无法写入所选文件夹"))
        assertFalse(File(storage, "favorite/q.jpg").exists())
    }
}
