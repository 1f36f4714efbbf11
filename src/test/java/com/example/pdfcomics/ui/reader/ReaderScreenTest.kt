/*
 * Opens a three-page test book from the shelf and checks page turning in both reading directions,
 * the long-page split into slices, panel stepping, the page scrubber, saving a page as an image
 * and the gallery of saved images. Every test starts from an emptied store with consent and the
 * guide already marked done, and imports the book through the repository. open() stores the
 * starting page and then taps the book, so the reader begins there. Checks use the indicator texts
 * on screen, the stored progress read through lastPage(), and pixels sampled from the window drawn
 * into a bitmap. The trimmed view, the untrimmed view and the spread's two halves differ mainly in
 * how much white margin they show.
 */
package com.example.pdfcomics.ui.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.example.pdfcomics.MainActivity
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.R
import com.example.pdfcomics.TestPdfs
import com.example.pdfcomics.data.repository.importPdf
import com.example.pdfcomics.data.settings.ReaderSettings
import com.example.pdfcomics.stubs.HostStandIns
import com.example.pdfcomics.ui.click
import com.example.pdfcomics.ui.exists
import com.example.pdfcomics.ui.screenRule
import com.example.pdfcomics.ui.settleAndClose
import com.example.pdfcomics.ui.str
import com.example.pdfcomics.ui.waitFor
import com.example.pdfcomics.ui.waitText
import com.example.pdfcomics.ui.wipe
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The reader from MainActivity: a book made of a portrait page, a wide spread and a tall page is
 * put on the shelf through the repository, tapped there, and read as a user would.
 * With split on it gives 10 slices: the portrait page's 2 panel rows (its height is 1.4 widths, a
 * long page), the spread's 2 halves and the tall page's 6 panel rows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ReaderScreenTest {
    /**
     * The reader is reached through MainActivity's shelf, so the rule only finds nodes and never
     * sets content itself.
     */
    @get:Rule val rule = screenRule()
    private val app get() = RuntimeEnvironment.getApplication() as PdfComicsApp
    private val repo get() = app.comicRepository
    private val storage: File get() = Environment.getExternalStorageDirectory()
    private val settings get() = runBlocking { repo.readerSettings.first() }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The file path of Book; progress and getBook look the book up by this path.
     */
    private lateinit var path: String

    @Before fun setUp() {
        HostStandIns.install()
        app.wipe()
        // Imported before the settings change; open later stores progress under this path.
        path = book("Book")
        // Both gates are set, so every launch goes straight to the shelf.
        runBlocking { repo.updateReaderSettings { it.copy(privacyAccepted = true, onboardingCompleted = true) } }
    }

    /**
     * Guarded because scenario is only set once open() has run.
     */
    @After fun tearDown() { if (::scenario.isInitialized) scenario.settleAndClose() }

    private fun book(name: String) = runBlocking {
        // Pages in the order portrait, spread, tall; the test keeps the path taken from what
        // importPdf returns.
        repo.importPdf(TestPdfs.write(File(storage, "Download/$name.pdf"), listOf(TestPdfs.portrait, TestPdfs.spread, TestPdfs.tall)).path).path
    }

    private fun lastPage() = runBlocking { repo.getBook(path)!!.lastPage }

    /** Stores [page] as read, starts the app and taps the book on the shelf. */
    private fun open(page: Int, change: (ReaderSettings) -> ReaderSettings = { it }) {
        // Progress and settings are written before the launch, so the reader opens on this page
        // with the changed settings already in effect.
        runBlocking { repo.updateProgress(path, page); repo.updateReaderSettings(change) }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        tapOnShelf("Book")
        // page_indicator takes a 1-based page and the total of 3, so open(1) waits for page 2 of
        // 3.
        rule.waitText(str(R.string.page_indicator, page + 1, 3))
    }

    private fun tapOnShelf(title: String) {
        rule.waitFor("$title on the shelf") { rule.exists(hasContentDescription(title)) }
        rule.onNodeWithContentDescription(title).performClick()
    }

    private fun icon(id: Int) = rule.onNodeWithContentDescription(str(id))

    /** Waits until a page is drawn: no spinner stands in for it. */
    private fun pageShown() = rule.waitFor("the page") {
        // An indeterminate progress bar marks a page that is still rendering; the wait ends when
        // none is left.
        !rule.exists(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
    }

    /** Touches the page at [x] (fraction of the width), in the middle of the reading area. */
    private fun tap(x: Float, long: Boolean = false) {
        pageShown()
        // 0.54 of the height lies in the reading area below the top bar. The long flag turns the
        // tap into a long press, which opens the scrubber.
        rule.onRoot().performTouchInput { Offset(width * x, height * 0.54f).let { if (long) longClick(it) else click(it) } }
    }
    /**
     * Swipes across the whole root, so only the direction decides the turn.
     */
    private fun swipe(leftward: Boolean) = rule.onRoot().performTouchInput { if (leftward) swipeLeft() else swipeRight() }

    /** The activity's window as drawn now (captureToImage waits for frames the paused looper never runs). */
    private fun screen(): Bitmap = activity.window.decorView.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** White pixels in the column 3% from the screen's left edge, below the top bar. */
    private fun whiteAtLeftEdge(): Int = screen().let { shot ->
        (shot.height * 15 / 100 until shot.height).count { y ->
            val c = shot.getPixel(shot.width * 3 / 100, y)
            // A pixel counts as white only when all three channels are above 200.
            Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200
        }
    }

    /** The spread's left half starts with its white margin; the right half with the edge of a panel. */
    private fun showsLeftHalf(): Boolean = whiteAtLeftEdge() > 600

    @Test
    fun readerOpensAtTheStoredPageTurnsByDirectionStoresProgressRerendersAndReportsABrokenPdf() {
        // A second book; its file is overwritten later to check the error for a file that no
        // longer parses.
        val broken = book("Broken")
        open(1)
        // Right to left (the default): a leftward swipe and the left third turn forward.
        swipe(leftward = true)
        // Right to left: the leftward swipe goes forward from page 2 to page 3, stored as index 2.
        rule.waitText(str(R.string.page_indicator, 3, 3))
        rule.waitFor("progress 2") { lastPage() == 2 }
        // The right side (0.9) turns back to page 2.
        tap(0.9f)
        rule.waitText(str(R.string.page_indicator, 2, 3))
        swipe(leftward = false)
        rule.waitText(str(R.string.page_indicator, 1, 3))
        rule.waitFor("progress 0") { lastPage() == 0 }
        // The left side (0.1) turns forward.
        tap(0.1f)
        rule.waitText(str(R.string.page_indicator, 2, 3))
        swipe(leftward = false)
        rule.waitText(str(R.string.page_indicator, 1, 3))

        // Stored as the drawer's switches store them: the open page is drawn again.
        rule.waitFor("the trimmed page fills the width") { whiteAtLeftEdge() < 300 }
        // With trimming off, the open page is drawn again: the left-edge column goes from under
        // 300 white pixels to over 600.
        runBlocking { repo.updateReaderSettings { it.copy(trimWhiteBorder = false) } }
        rule.waitFor("the untrimmed page shows its margin") { whiteAtLeftEdge() > 600 }
        // Kept so the next render can be compared with it; any difference in pixels shows the page
        // was redrawn.
        val enhanced = screen()
        runBlocking { repo.updateReaderSettings { it.copy(enhanceManga = false) } }
        rule.waitFor("the page drawn without enhancing") { !screen().sameAs(enhanced) }

        // Goes back to the shelf, where the broken book is tapped.
        rule.onNodeWithContentDescription("返回").performClick()
        // Overwriting after the import leaves the shelf entry in place but makes the file
        // unreadable as a PDF.
        File(broken).writeText("not a pdf")
        tapOnShelf("Broken")
        // Matched as a substring, so whatever follows the colon in the message does not matter.
        rule.waitText("无法解析 PDF：", substring = true)
    }

    @Test
    fun directionToggleIsStoredTurnsTheOtherWayAndReslicesTheSpread() {
        open(1)
        // The icon's description names the current direction, so after the tap it shows the
        // left-to-right one.
        icon(R.string.reading_direction_rtl).performClick()
        rule.waitFor("left to right stored") { !settings.rtlReading && rule.exists(hasContentDescription(str(R.string.reading_direction_ltr))) }
        // Left to right: the right side now goes forward from page 2 to page 3, and the leftward
        // swipe then returns to page 2.
        tap(0.9f)
        rule.waitText(str(R.string.page_indicator, 3, 3))
        swipe(leftward = true)
        rule.waitText(str(R.string.page_indicator, 2, 3))

        // Split is turned on while the spread is shown. Its first slice is slice 3 of 10, after
        // the portrait page's 2 rows.
        icon(R.string.long_page_split_on).performClick()
        rule.waitText(str(R.string.slice_indicator, 3, 10))
        rule.waitFor("left half first") { showsLeftHalf() }
        // Switching back to right to left keeps slice 3, but the spread is sliced again so that
        // its right half comes first.
        icon(R.string.reading_direction_ltr).performClick()
        rule.waitFor("right to left stored") { settings.rtlReading }
        rule.waitText(str(R.string.slice_indicator, 3, 10))
        rule.waitFor("right half first after re-slicing") { !showsLeftHalf() }
    }

    @Test
    fun splitCutsTheSpreadInReadingOrderAndTheTallPageInStripsAndReturnsToTheSamePage() {
        open(1)
        icon(R.string.long_page_split_on).performClick()
        // Page 2 is the spread, so split starts at its first slice, 3 of 10.
        rule.waitText(str(R.string.slice_indicator, 3, 10))
        rule.waitFor("right half first (right to left)") { !showsLeftHalf() }
        // In right to left the left side goes forward, to slice 4, the spread's left half.
        tap(0.1f)
        rule.waitText(str(R.string.slice_indicator, 4, 10))
        rule.waitFor("then the left half") { showsLeftHalf() }
        // Slice 5 is the tall page's first strip, so the stored progress moves to page index 2.
        swipe(leftward = true)
        rule.waitText(str(R.string.slice_indicator, 5, 10))
        rule.waitFor("progress is the tall page") { lastPage() == 2 }
        // Turning split off returns to the page of the current slice, page 3 of 3.
        icon(R.string.long_page_split_off).performClick()
        rule.waitText(str(R.string.page_indicator, 3, 3))
    }

    @Test
    fun panelModeFindsTheSlicesPanelsAndStepsThroughThem() {
        open(0)
        // Before split is on, the panel mode icon is not shown.
        assertFalse(rule.exists(hasContentDescription(str(R.string.panel_mode))))
        icon(R.string.long_page_split_on).performClick()
        rule.waitText(str(R.string.slice_indicator, 1, 10))
        icon(R.string.panel_mode).performClick()
        // The portrait page's first strip holds one row of two panels.
        rule.waitText(str(R.string.panel_indicator, 1, 2))
        // Panels step forward with the same leftward swipe as pages.
        swipe(leftward = true)
        rule.waitText(str(R.string.panel_indicator, 2, 2))
        // At the last panel a further swipe stays at 2 of 2.
        swipe(leftward = true)
        rule.waitText(str(R.string.panel_indicator, 2, 2))
        // A tap at a quarter of the width steps back to panel 1.
        tap(0.25f)
        rule.waitText(str(R.string.panel_indicator, 1, 2))
        icon(R.string.panel_mode).performClick()
        rule.waitText(str(R.string.slice_indicator, 1, 10))
        // Stepping through panels left the stored page unchanged.
        assertEquals(0, lastPage())
    }

    @Test
    fun longPressOpensTheScrubberWhichJumpsOnReleaseAndClosesByCloseOrBack() {
        open(1)
        // A long press in the middle opens the scrubber, which shows the current page.
        val longPress = { tap(0.5f, long = true) }
        longPress()
        rule.waitText(str(R.string.scrubber_page_indicator, 2, 3))
        // The slider is the node with a SetProgress action. Dragging it from the center to the
        // left edge and releasing jumps to page 1.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performTouchInput { swipe(center, centerLeft, 300) }
        rule.waitText(str(R.string.page_indicator, 1, 3))
        // Releasing also closes the scrubber, so its hint text is gone.
        assertFalse(rule.exists(hasText(str(R.string.scrubber_slider_hint))))
        rule.waitFor("progress 0") { lastPage() == 0 }

        longPress()
        rule.waitText(str(R.string.scrubber_page_indicator, 1, 3))
        icon(R.string.scrubber_close).performClick()
        rule.waitFor("closed") { !rule.exists(hasText(str(R.string.scrubber_slider_hint))) }
        longPress()
        rule.waitText(str(R.string.scrubber_slider_hint))
        // Back closes only the scrubber; the reader stays on page 1.
        Espresso.pressBack()
        rule.waitFor("closed by back") { !rule.exists(hasText(str(R.string.scrubber_slider_hint))) }
        assertTrue("still reading", rule.exists(hasText(str(R.string.page_indicator, 1, 3))))
    }

    private fun heartIsRed(): Boolean {
        val shot = screen()
        // Searches only inside the favorite icon's window bounds, which match the bitmap's
        // coordinates because the bitmap is the whole window.
        val r = icon(R.string.save_page_favorite).fetchSemanticsNode().boundsInWindow
        return (r.left.toInt() until r.right.toInt()).any { x -> (r.top.toInt() until r.bottom.toInt()).any { y ->
            val c = shot.getPixel(x, y)
            // True if any pixel there is strongly red, with green and blue between 60 and 110.
            Color.red(c) > 220 && Color.green(c) in 60..110 && Color.blue(c) in 60..110
        } }
    }

    @Test
    fun saveWritesTheShownPageAsJpegIntoTheFavoriteFolderAndShowsThePathAndTheSavedState() {
        open(1)
        pageShown()
        assertFalse(heartIsRed())
        icon(R.string.save_page_favorite).performClick()
        // With no folder chosen, the image goes to favorite under external storage, with the book
        // title and the shown page in its name.
        val saved = File(storage, "favorite/Book_第2页.jpg")
        // The snackbar shows the absolute path after a line break.
        rule.waitFor("the snackbar with the path") { rule.exists(hasText("已保存\n${saved.absolutePath}")) }
        // The first two bytes must be the JPEG start-of-image marker, FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().copyOf(2))
        rule.waitFor("the saved state") { heartIsRed() }
        // Turning to page 3 shows that the saved state belongs to a single page.
        tap(0.1f)
        rule.waitText(str(R.string.page_indicator, 3, 3))
        rule.waitFor("a new page is not saved yet") { !heartIsRed() }
    }

    @Test
    fun galleryListsTheImagesOfTheChosenFolderNewestFirstFromTheSaveButtonAndTheDrawer() {
        val dir = File(storage, "Pictures/Mine").apply { mkdirs() }
        // Dated back 86,400,000 ms, one day, so it sorts after the image saved now.
        File(dir, "older.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(System.currentTimeMillis() - 86_400_000) }
        // The save folder is given as a tree URI for Pictures/Mine; the snackbar then shows the
        // path relative to that folder.
        open(1) { it.copy(imageSaveFolderUri = HostStandIns.treeUriOf(dir).toString()) }
        pageShown()
        icon(R.string.save_page_favorite).performClick()
        rule.waitFor("saved into the chosen folder") { rule.exists(hasText("已保存\nMine/Book_第2页.jpg")) }
        assertTrue(File(dir, "Book_第2页.jpg").length() > 0)

        // A local helper, run once for each way into the gallery.
        fun listedNewestFirst(openGallery: () -> Unit) {
            openGallery()
            // No folder view here, so the latest image opens. (The tap also redraws the dialog: under the
            // test's dispatcher the listing is written from an IO thread and is now and then not drawn.)
            rule.click(str(R.string.favorite_open_folder))
            rule.waitText(str(R.string.favorite_open_latest_fallback))
            // The fallback opens the image through a chooser intent.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
            rule.waitText("Book_第2页.jpg")
            val left = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.left }
            // Newest first means the new image lies to the left of older.jpg.
            assertTrue(left("Book_第2页.jpg") < left("older.jpg"))
        }
        // A long press on the save icon opens the gallery.
        listedNewestFirst { icon(R.string.save_page_favorite).performTouchInput { longClick() } }
        // Tapping an image also opens it through a chooser.
        rule.click("Book_第2页.jpg")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        rule.click(str(R.string.menu_close))
        rule.waitFor("gallery closed") { !rule.exists(hasText("older.jpg")) }

        // Goes back to the shelf, recognised by its menu button, to open the gallery from the
        // drawer instead.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitFor("the shelf") { rule.exists(hasContentDescription("菜单")) }
        listedNewestFirst {
            rule.onNodeWithContentDescription("菜单").performClick()
            rule.onNodeWithText(str(R.string.menu_favorites)).performScrollTo().performClick()
        }
    }
}
