/*
 * Runs MainActivity under Robolectric and drives the bookshelf through Compose semantics: the top
 * bar, drawer, shelf menu, selection bar, dialogs and search. Each test wipes app data, marks
 * consent and the guide as done, writes PDFs under external storage, then calls start, which
 * launches the activity and waits for the shelf switch. System pickers are answered through
 * activity.answerPicker with URIs from HostStandIns. Results are checked on screen and also in the
 * repository, the settings and the cover files. tearDown closes the scenario, so every test must
 * call start at least once.
 */
package com.example.pdfcomics.ui

import android.Manifest
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.pdfcomics.MainActivity
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.R
import com.example.pdfcomics.TestPdfs
import com.example.pdfcomics.ui.bookshelf.BookshelfViewModel
import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.repository.importFromUri
import com.example.pdfcomics.data.repository.importPdf
import com.example.pdfcomics.stubs.HostStandIns
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The bookshelf screen used from MainActivity, past the consent and the guide. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookshelfScreenTest {
    /**
     * Compose test rule from screenRule; every wait and node lookup below goes through it.
     */
    @get:Rule val rule = screenRule()
    private val app get() = RuntimeEnvironment.getApplication() as PdfComicsApp
    private val repo get() = app.comicRepository
    private val storage: File get() = Environment.getExternalStorageDirectory()
    /**
     * A blocking read of the current reader settings on each access, so waits see newly stored
     * values.
     */
    private val settings get() = runBlocking { repo.readerSettings.first() }
    /**
     * A fresh, blocking read of all books on each access.
     */
    private val books get() = runBlocking { repo.observeBooks().first() }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        HostStandIns.install()
        // Runs before the settings update, so the two flags are written after the wipe.
        app.wipe()
        // With both flags stored before start, MainActivity opens straight on the shelf.
        runBlocking { repo.updateReaderSettings { it.copy(privacyAccepted = true, onboardingCompleted = true) } }
    }

    /**
     * Needs scenario set, so it fails in a test that never called start.
     */
    @After fun tearDown() = scenario.settleAndClose()

    private fun start() {
        // A second start closes the running activity first, so the relaunch shows what a new
        // activity restores.
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).onActivity { activity = it }
        // Ready once the shelf switch button is present.
        rule.waitFor("the shelf") { rule.exists(hasContentDescription(str(R.string.shelf_switch))) }
    }

    /**
     * A two-page PDF written at path under external storage.
     */
    private fun pdf(path: String) = TestPdfs.simple(File(storage, path), 2)

    /** Scans and searches skip PDFs under 8 KB: a long subject in the document info makes it bigger. */
    private fun comicSized(path: String) = pdf(path).also { file ->
        val bytes = Loader.loadPDF(file).use { doc ->
            doc.documentInformation.subject = "x".repeat(9000)
            // Saved without compression, so the long run of x keeps its full size in the file.
            ByteArrayOutputStream().also { doc.save(it, CompressParameters.NO_COMPRESSION) }.toByteArray()
        }
        // Written over the file it was loaded from, after the document is closed.
        file.writeBytes(bytes)
    }
    /**
     * Imported the way the file picker hands a file over, before the activity starts.
     */
    private fun picked(path: String): ComicBook = runBlocking { repo.importFromUri(app, HostStandIns.documentUriOf(pdf(path))) }
    private fun book(title: String) = books.single { it.displayTitle == title }
    /**
     * Covers are found by a content description equal to the book's title.
     */
    private fun cover(title: String) = hasContentDescription(title)
    /**
     * Limits a text match to a popup or dialog, since the same text may also show on the shelf
     * behind it.
     */
    private fun inPopup(text: String) = hasText(text) and hasAnyAncestor(isPopup())
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())
    /**
     * Replaces the text of the single text field on screen and fails if there is not exactly one.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Opens the drawer through its menu button and taps an entry, scrolling to it first.
     */
    private fun drawer(entry: Int) {
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText(str(entry)).performScrollTo().performClick()
    }
    private fun longPress(m: SemanticsMatcher) = rule.onNode(m).performTouchInput { longClick() }
    /**
     * Popup entries may carry the shelf-switch description as a mark, so they are excluded to
     * reach the top-bar button.
     */
    private fun openShelfMenu() = rule.onNode(hasContentDescription(str(R.string.shelf_switch)) and !hasAnyAncestor(isPopup())).performClick()

    /** Titles of the covers shown, in reading order (top to bottom, left to right). */
    private fun shownOrder(titles: List<String>) = titles.sortedWith(
        compareBy({ rule.onNode(cover(it)).fetchSemanticsNode().boundsInRoot.top.toInt() / 10 },
            { rule.onNode(cover(it)).fetchSemanticsNode().boundsInRoot.left }),
    )

    @Test
    fun importFromTheTopBarAddsTheBookWithItsCoverAndANonPdfIsRefused() {
        start()
        rule.waitText(str(R.string.bookshelf_empty))
        // The top bar's add button opens the document picker.
        rule.onNodeWithContentDescription("添加").performClick()
        // The picker's intent is returned so the test can check that it asks for PDFs only.
        val request = activity.answerPicker(Intent.ACTION_OPEN_DOCUMENT, HostStandIns.documentUriOf(pdf("Download/Alpha.pdf")))
        assertArrayEquals(arrayOf("application/pdf"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // An import message with the title.
        rule.waitText("已导入：Alpha")
        rule.waitFor("the book on the shelf") { rule.exists(cover("Alpha")) }
        val alpha = book("Alpha")
        // The copy goes to filesDir/imports under the picked file's name.
        assertEquals(File(app.filesDir, "imports/Alpha.pdf").path, alpha.path)
        // The cover may show up later than the book, so this waits until it has content.
        rule.waitFor("its cover") { CoverCache.getCoverFile(app, alpha.path).length() > 0 }

        // The drawer's import entry opens the same picker.
        drawer(R.string.menu_import)
        val text = File(storage, "Download/notes.txt").apply { writeText("not a pdf") }
        activity.answerPicker(Intent.ACTION_OPEN_DOCUMENT, HostStandIns.documentUriOf(text))
        // The refusal text is matched as a substring.
        rule.waitText("not in PDF format", substring = true)
        // The shelf still holds only Alpha.
        assertEquals(listOf("Alpha"), books.map { it.displayTitle })
    }

    @Test
    fun scanOffersAFolderWhenNothingIsFoundThenAddsThePdfInDownload() {
        // Granted so the scan can read storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        start()
        drawer(R.string.menu_scan)
        // With no comic-sized PDF yet, the scan finds nothing and offers to pick a folder.
        rule.waitText(str(R.string.scan_none_found))
        rule.click(str(R.string.scan_pick_folder_action))
        val comics = File(storage, "Comics").apply { mkdirs() }
        // The picked tree becomes the bookshelf folder and is stored as its URI string.
        activity.answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, HostStandIns.treeUriOf(comics))
        rule.waitText(str(R.string.folder_bookshelf_set))
        rule.waitFor("the folder stored") { settings.bookshelfFolderUri == HostStandIns.treeUriOf(comics).toString() }
        assertTrue("the drawer shows the folder", rule.exists(hasText("Comics")))

        // A comic-sized file in Download, outside the picked folder; the next scan still finds it.
        comicSized("Download/Delta.pdf")
        drawer(R.string.menu_scan)
        rule.waitText(str(R.string.scan_added, 1))
        rule.waitFor("the scanned book") { rule.exists(cover("Delta")) }
        // A repeat scan counts it as already imported and adds no second book.
        drawer(R.string.menu_scan)
        rule.waitText(str(R.string.scan_already_imported, 1))
        assertEquals(1, books.size)

        rule.onNodeWithContentDescription("菜单").performClick()
        // A long press on the folder entry in the drawer resets it to empty, and the drawer then
        // shows the default label.
        longPress(hasText(str(R.string.folder_bookshelf)))
        rule.waitText(str(R.string.folder_bookshelf_reset))
        rule.waitFor("the folder reset") { settings.bookshelfFolderUri.isEmpty() }
        assertTrue(rule.exists(hasText(str(R.string.folder_bookshelf_default))))
    }

    @Test
    fun searchShowsWhatIsOnTheShelfOpensItAndImportsTheRest() {
        // Both Echo files are comic sized so search lists them; only the first is imported before
        // launch.
        val one = comicSized("Download/Echo One.pdf")
        comicSized("Download/Echo Two.pdf")
        runBlocking { repo.importPdf(one.path) }
        start()
        rule.onNodeWithContentDescription("搜索").performClick()
        // The empty-query hint shows before anything is typed.
        rule.waitText(str(R.string.search_pdf_empty_query))
        rule.onNode(hasSetTextAction()).performTextInput("echo")
        rule.waitText("Echo Two.pdf")
        assertTrue(rule.exists(hasText("Echo One.pdf")))
        // One result is marked as on the shelf and the other as tap to import.
        assertTrue(rule.exists(hasText(str(R.string.search_pdf_on_shelf))))
        assertTrue(rule.exists(hasText(str(R.string.search_pdf_tap_import))))

        // The screen's tap on a result that needs an import runs the rest of its coroutine on the
        // Room thread under Compose's test dispatcher (on a device it is the main thread), so the
        // import step is called here as the tap calls it.
        val vm = ViewModelProvider(activity, AppViewModelFactory(app))[BookshelfViewModel::class.java]
        // The only result not yet imported is Echo Two.
        val two = vm.pdfSearch.value.results.single { !it.alreadyImported }
        // Returns the path of the book it opened or imported, here the new copy of Echo Two.
        val path = runBlocking { vm.openOrImportSearchResult(two) }
        assertEquals(path, book("Echo Two").path)

        // A blank query clears the results back to the hint.
        type(" ")
        rule.waitText(str(R.string.search_pdf_empty_query))
        assertFalse(rule.exists(hasText("Echo Two.pdf")))
        type("echo one")
        rule.waitText("Echo One.pdf")
        // Tapping an on-shelf result opens the reader, recognised by its direction button.
        rule.click("Echo One.pdf")
        rule.waitFor("the reader") { rule.exists(hasContentDescription(str(R.string.reading_direction_rtl))) }
    }

    @Test
    fun bothViewsShowTheBooksInEachSortOrderWithProgressAndATapOpensTheReader() {
        // Imported in reverse name order, so name sorting cannot pass by following import order.
        val paths = listOf("Charlie", "Bravo", "Alpha").associateWith { picked("Download/$it.pdf").path }
        runBlocking {
            // Read last: Alpha (on page 2), then Charlie, then Bravo.
            for (title in listOf("Bravo", "Charlie", "Alpha")) {
                // The pause keeps the three read times apart, so the recent order is fixed.
                Thread.sleep(5)
                // Alpha is set to page index 1, its second and last page.
                repo.updateProgress(paths.getValue(title), if (title == "Alpha") 1 else 0)
            }
        }
        start()
        val titles = paths.keys.toList()
        rule.waitFor("three covers") { titles.all { rule.exists(cover(it)) } }
        // Both views run the same checks, and each pass ends back on name ascending.
        for (view in listOf(R.string.view_shelf, R.string.view_list)) {
            rule.onNodeWithContentDescription(str(view)).performClick()
            rule.waitForIdle()
            // The starting order is name ascending.
            assertEquals(listOf("Alpha", "Bravo", "Charlie"), shownOrder(titles))
            // The sort button shows the current order; each tap moves it ascending → descending →
            // recent → ascending.
            rule.click(str(R.string.sort_name_asc))
            rule.waitText(str(R.string.sort_name_desc))
            assertEquals(listOf("Charlie", "Bravo", "Alpha"), shownOrder(titles))
            rule.click(str(R.string.sort_name_desc))
            rule.waitText(str(R.string.sort_recent))
            // Recent order: Alpha read last, then Charlie, then Bravo.
            assertEquals(listOf("Alpha", "Charlie", "Bravo"), shownOrder(titles))
            rule.click(str(R.string.sort_recent))
            rule.waitText(str(R.string.sort_name_asc))
        }
        // Alpha on page index 1 of 2 shows as reading_progress with 2 and 2.
        assertTrue("the list shows progress", rule.exists(hasText(str(R.string.reading_progress, 2, 2))))
        rule.waitFor("the covers") { paths.values.all { CoverCache.getCoverFile(app, it).length() > 0 } }
        rule.click("Bravo")
        rule.waitFor("the reader") { rule.exists(hasContentDescription(str(R.string.reading_direction_rtl))) }
    }

    @Test
    fun shelvesAreMadeFilledRenamedAndDeletedAndSelectedBooksMovedOrDeleted() {
        val alpha = picked("Download/Alpha.pdf")
        val bravo = picked("Download/Bravo.pdf")
        start()
        openShelfMenu()
        rule.onNode(inPopup(str(R.string.shelf_create))).performClick()
        type("Shelf A")
        // The same confirm button also confirms a new shelf's name.
        rule.click(str(R.string.rename_folder_confirm))
        rule.waitText(str(R.string.shelf_created, "Shelf A"))
        // The new shelf becomes the current one, and it is empty.
        rule.waitText(str(R.string.bookshelf_empty))
        openShelfMenu()
        rule.onNode(inPopup(str(R.string.shelf_default))).performClick()
        rule.waitFor("the default shelf") { rule.exists(cover("Alpha")) }

        // Long press starts the selection; taps add to it; the books move to the new shelf.
        longPress(cover("Alpha"))
        rule.waitText(str(R.string.selection_count, 1))
        rule.onNode(cover("Bravo")).performClick()
        rule.waitText(str(R.string.selection_count, 2))
        rule.onNodeWithContentDescription("移动到书架").performClick()
        // The move dialog lists Shelf A.
        rule.onNode(inDialog("Shelf A")).performClick()
        rule.waitText(str(R.string.shelf_moved, 2, "Shelf A"))
        // Both books left the default shelf, so it shows the empty message.
        rule.waitText(str(R.string.bookshelf_empty))

        // The current shelf is marked in the menu and remembered by a new activity.
        openShelfMenu()
        rule.onNode(inPopup("Shelf A")).performClick()
        rule.waitFor("the books on Shelf A") { rule.exists(cover("Alpha")) && rule.exists(cover("Bravo")) }
        openShelfMenu()
        val marked = hasContentDescription(str(R.string.shelf_switch))
        // The current shelf's popup entry carries the shelf-switch description as its mark; the
        // default entry does not.
        assertTrue(rule.onAllNodes(inPopup("Shelf A") and marked).fetchSemanticsNodes().isNotEmpty())
        assertTrue(rule.onAllNodes(inPopup(str(R.string.shelf_default)) and marked).fetchSemanticsNodes().isEmpty())
        // A new activity opens on Shelf A.
        start()
        rule.waitFor("the remembered shelf") { rule.exists(hasText("Shelf A")) && rule.exists(cover("Alpha")) }

        openShelfMenu()
        // A long press on a shelf in the menu opens its rename dialog, which also offers delete.
        longPress(inPopup("Shelf A"))
        rule.waitText(str(R.string.shelf_rename_title))
        type("Shelf B")
        rule.click(str(R.string.rename_folder_confirm))
        rule.waitText(str(R.string.shelf_renamed))
        rule.waitText("Shelf B")
        openShelfMenu()
        longPress(inPopup("Shelf B"))
        rule.click(str(R.string.shelf_delete_title))
        // Deleting a shelf is confirmed with the same text as deleting a comic.
        rule.onNode(inDialog(str(R.string.delete_comic_confirm))).performClick()
        rule.waitText(str(R.string.shelf_deleted))
        rule.waitFor("the books back on the default shelf") {
            rule.exists(hasText(str(R.string.shelf_default))) && rule.exists(cover("Alpha")) && rule.exists(cover("Bravo"))
        }
        // In the repository too, both books are back on the default shelf.
        assertEquals(2, runBlocking { repo.observeDefaultShelfItems().first() }.size)

        // Covers still being rendered would be written after the delete.
        rule.waitFor("the covers") { listOf(alpha, bravo).all { CoverCache.getCoverFile(app, it.path).length() > 0 } }
        // Both books are selected and deleted; records, imported files and covers all go.
        longPress(cover("Alpha"))
        rule.onNode(cover("Bravo")).performClick()
        rule.onNodeWithContentDescription("删除").performClick()
        rule.waitText(str(R.string.delete_selected_message, 2))
        rule.onNode(inDialog(str(R.string.delete_comic_confirm))).performClick()
        rule.waitText(str(R.string.delete_selected_done, 2))
        rule.waitText(str(R.string.bookshelf_empty))
        assertTrue(books.isEmpty())
        for (book in listOf(alpha, bravo)) {
            assertFalse(File(book.path).exists())
            assertFalse(CoverCache.getCoverFile(app, book.path).exists())
        }
    }

    @Test
    fun renamingABookMovesFileCoverAndZoomAndRefusesBlankOrTakenNames() {
        val alpha = picked("Download/Alpha.pdf")
        picked("Download/Bravo.pdf")
        runBlocking { repo.setBookZoom(alpha.path, 0.5f) }
        start()
        rule.waitFor("the covers") { rule.exists(cover("Alpha")) && rule.exists(cover("Bravo")) }
        // A long press on the title text opens the rename dialog, while a long press on the cover
        // starts a selection.
        longPress(hasText("Alpha"))
        rule.waitText(str(R.string.rename_comic_title))
        type("Alpha Prime")
        rule.click(str(R.string.rename_folder_confirm))
        rule.waitText(str(R.string.rename_comic_done))
        rule.waitFor("the new title") { rule.exists(cover("Alpha Prime")) }
        val renamed = book("Alpha Prime")
        // The file is renamed inside imports to the new title.
        assertEquals(File(app.filesDir, "imports/Alpha Prime.pdf").path, renamed.path)
        assertFalse(File(alpha.path).exists())
        // The zoom moved with the file.
        assertEquals(0.5f, runBlocking { repo.getBookZoom(renamed.path) })
        rule.waitFor("the cover under the new name") { CoverCache.getCoverFile(app, renamed.path).length() > 0 }

        // Each bad name shows its own error, and Bravo keeps its name.
        for ((name, error) in listOf("Alpha Prime" to "已存在同名文件", "  " to "名称不能为空")) {
            longPress(hasText("Bravo"))
            type(name)
            rule.click(str(R.string.rename_folder_confirm))
            rule.waitText(error)
        }
        // After both failed renames the titles are unchanged.
        assertEquals(setOf("Alpha Prime", "Bravo"), books.map { it.displayTitle }.toSet())
    }

    @Test
    fun drawerSwitchesAndImageFolderAreStoredAboutShowsAndCloseEnds() {
        start()
        rule.onNodeWithContentDescription("菜单").performClick()
        // A tap on each switch stores it as off, so both must start on.
        rule.click(str(R.string.trim_white_border))
        rule.click(str(R.string.enhance_manga))
        rule.waitFor("both switches stored off") { !settings.trimWhiteBorder && !settings.enhanceManga }

        // The image save entry opens a tree picker.
        rule.onNodeWithText(str(R.string.folder_image_save)).performScrollTo().performClick()
        val mine = File(storage, "Pictures/Mine").apply { mkdirs() }
        activity.answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, HostStandIns.treeUriOf(mine))
        rule.waitText(str(R.string.folder_image_set))
        rule.waitFor("the folder stored") { settings.imageSaveFolderUri == HostStandIns.treeUriOf(mine).toString() }
        rule.onNodeWithContentDescription("菜单").performClick()
        // The drawer shows the chosen folder's name.
        rule.waitText("Mine")
        // A long press resets the image folder to empty and shows the default label.
        longPress(hasText(str(R.string.folder_image_save)))
        rule.waitText(str(R.string.folder_image_reset))
        rule.waitFor("the image folder reset") { settings.imageSaveFolderUri.isEmpty() }
        assertTrue(rule.exists(hasText(str(R.string.folder_image_save_default))))

        rule.onNodeWithText(str(R.string.menu_about)).performScrollTo().performClick()
        rule.waitText(str(R.string.menu_about_message))
        // The dialog's cancel button closes it.
        rule.onNode(inDialog(str(R.string.cancel))).performClick()
        rule.waitFor("the about dialog closed") { !rule.exists(hasText(str(R.string.menu_about_message))) }
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText(str(R.string.menu_close)).performScrollTo().performClick()
        // The close entry finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
