/*
 * Checks three reader rules on PDFs built by TestPdfs and on small bitmaps made in place. It
 * covers how ReadingIndexBuilder cuts pages into ReadingSlice fractions, how SliceRenderCache
 * keys, evicts and recycles rendered pages, and how ReaderNavigation turns taps and swipes into
 * page turns. The thin-strip test runs LongPageSplitter on the same page rendered at the screen
 * width and compares its pieces with the index, so the two must agree. The cache test is one
 * sequence of puts, gets and pins, and the state each assert expects depends on every call before
 * it.
 */
package com.example.pdfcomics.core.reader

import android.graphics.Bitmap
import com.example.pdfcomics.TestPdfs
import com.example.pdfcomics.core.image.LongPageSplitter
import com.example.pdfcomics.core.pdf.PdfDocumentService
import com.example.pdfcomics.data.settings.ReaderSettings
import com.example.pdfcomics.ui.reader.PageNavDirection.Next
import com.example.pdfcomics.ui.reader.PageNavDirection.Previous
import com.example.pdfcomics.ui.reader.ReaderNavigation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The reading index, the render cache and the reader's tap and swipe rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingRulesTest {
    /**
     * Read from the Robolectric application on each access, so the PDFs land in that run's cache
     * folder.
     */
    private val dir: File get() = RuntimeEnvironment.getApplication().cacheDir
    /**
     * Its 360 px width is also the render width the thin-strip test hands to the splitter.
     */
    private val screen = ScreenMetrics(360, 800)
    /**
     * Only the split and direction switches are set; every other reader setting keeps its default,
     * and direction defaults to right to left.
     */
    private fun index(pdf: File, split: Boolean, rtl: Boolean = true) =
        ReadingIndexBuilder.build(pdf, ReaderSettings(autoSplitLongPage = split, rtlReading = rtl), screen)

    @Test
    fun indexCutsSpreadsIntoHalvesInReadingOrderAndLongPagesIntoStripsAtTheirGuttersOnlyWithSplitOn() {
        val pdf = TestPdfs.write(File(dir, "book.pdf"), listOf(TestPdfs.spread, TestPdfs.tall))
        // With splitting off nothing is cut: each PDF page, the spread included, stays one
        // full-page slice.
        assertEquals(listOf(ReadingSlice.fullPage(0, 0), ReadingSlice.fullPage(1, 1)), index(pdf, split = false))

        val rtl = index(pdf, split = true, rtl = true)
        val ltr = index(pdf, split = true, rtl = false)
        // Global indices run 0, 1, 2 and so on in list order, with no gaps left by the cuts.
        assertEquals(rtl.indices.toList(), rtl.map { it.globalIndex })
        // Right to left reads the right half first; both halves reach 4% past the middle.
        val percent = { s: List<ReadingSlice> -> s.filter { it.pdfPageIndex == 0 }.map { Math.round(it.leftFraction * 100) to Math.round(it.rightFraction * 100) } }
        assertEquals(listOf(46 to 100, 0 to 54), percent(rtl))
        // Fractions are rounded to whole percent, so 0.46 and 0.54 compare as 46 and 54; left to
        // right is the same pair in the other order.
        assertEquals(listOf(0 to 54, 46 to 100), percent(ltr))
        // Spread halves are cut only across the width and keep the full height.
        assertTrue(rtl.filter { it.pdfPageIndex == 0 }.all { it.topFraction == 0f && it.bottomFraction == 1f })

        // The tall page: one full-width strip per panel row, top to bottom, cut inside the gutters.
        val strips = rtl.filter { it.pdfPageIndex == 1 }
        // Panel height: 3000 high, 40 at the top and at the bottom, five 30-unit gutters between
        // six rows, so (3000 - 80 - 150) / 6 ≈ 461.7.
        val cell = (3000f - 80f - 5 * 30f) / 6
        assertEquals(6, strips.size)
        strips.forEachIndexed { row, s ->
            val top = (40f + row * (cell + 30f)) / 3000f
            assertTrue("strip $row holds its row", s.topFraction <= top && s.bottomFraction >= top + cell / 3000f)
            assertTrue(s.leftFraction == 0f && s.rightFraction == 1f && !s.isFullPage)
        }
        // Up to 0.01 of the page height of overlap is allowed, so neighbours may touch or overlap
        // slightly but stay in order.
        strips.zipWithNext { a, b -> assertTrue("in order, not overlapping a panel", a.bottomFraction <= b.topFraction + 0.01f) }
        // Direction only reorders spread halves; a tall page gets the same strip cuts either way.
        assertEquals(strips.map { it.topFraction to it.bottomFraction }, ltr.filter { it.pdfPageIndex == 1 }.map { it.topFraction to it.bottomFraction })
    }

    @Test
    fun stripsTooThinToReadAreDropped() {
        // A very long, narrow page is cut into pieces 1.55 widths high; the last piece is left thin.
        val pdf = TestPdfs.write(File(dir, "scroll.pdf"), listOf(TestPdfs.Page(width = 100f, height = THIN_PAGE_HEIGHT, rows = 1, cols = 1)))
        // Runs the splitter by hand on page 0 rendered at the screen width, so its pieces can be
        // compared with the index's.
        val pieces = PdfDocumentService.open(pdf).use { doc ->
            val bitmap = doc.renderPage(0, screen.widthPx)
            LongPageSplitter.toFractions(LongPageSplitter.detectVerticalStrips(bitmap), bitmap.height)
        }
        // Without a piece under 0.006 of the height, the next check would not show any dropping.
        assertTrue("the splitter leaves a thin piece", pieces.any { (t, b) -> b - t < 0.006f })
        // The index keeps every other piece, in order, and drops only those thinner than 0.006.
        assertEquals(pieces.filter { (t, b) -> b - t >= 0.006f }, index(pdf, split = true).map { it.topFraction to it.bottomFraction })
    }

    @Test
    fun renderCacheKeysOnRenderSettingsAndWidthEvictsTheLeastRecentAndRecyclesAllButPinnedAndKeptBitmaps() {
        val base = ReaderSettings()
        val sig = SliceRenderCache.settingsSignature(base)
        listOf(base.copy(trimWhiteBorder = false), base.copy(enhanceManga = false), base.copy(contrastBoost = 1.3f), base.copy(sharpenStrength = 0.5f))
            .forEach { assertNotEquals(it.toString(), sig, SliceRenderCache.settingsSignature(it)) }
        // Direction, splitting and the image folder leave the signature unchanged, so changing
        // them does not miss rendered slices.
        assertEquals(sig, SliceRenderCache.settingsSignature(base.copy(rtlReading = false, autoSplitLongPage = true, imageSaveFolderUri = "x")))

        // Room for two entries; a third put evicts one.
        val cache = SliceRenderCache(2)
        // All keys share one signature, so the hits and misses below come from book, slice and
        // width alone.
        fun key(book: String, slice: Int, width: Int = 1080) = SliceRenderCache.Key(book, slice, width, sig)
        fun page() = RenderedPage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), emptyList())
        // Five pages, each with its own 4×4 bitmap, so recycling can be told apart.
        val (a, b, c, d, e) = List(5) { page() }
        cache.put(key("x", 0), a)
        cache.put(key("x", 1), b)
        assertNull("another width misses", cache.get(key("x", 0, width = 1350)))
        // This get also makes x/0 the most recently used entry.
        assertSame(a, cache.get(key("x", 0)))
        cache.put(key("y", 0), c)
        // The put of y/0 dropped x/1, not x/0, because the get above touched x/0 last.
        assertNull("the least recently used goes", cache.get(key("x", 1)))
        assertTrue(b.bitmap.isRecycled)
        assertFalse(a.bitmap.isRecycled)

        cache.setPinnedBitmap(a.bitmap)
        // x/0 is now the least recent and is evicted, but its bitmap is pinned.
        cache.put(key("y", 1), d)
        assertNull(cache.get(key("x", 0)))
        assertFalse("the pinned page survives eviction", a.bitmap.isRecycled)
        cache.put(key("y", 1), d.copy(panels = emptyList()))
        assertFalse("the same bitmap again is kept", d.bitmap.isRecycled)
        cache.put(key("y", 1), e)
        assertTrue("a replaced bitmap is recycled", d.bitmap.isRecycled)
        assertTrue(cache.containsBitmap(e.bitmap))

        // With y/0 and y/1 held, this put evicts y/0, leaving y/1 and z/0.
        val other = page().also { cache.put(key("z", 0), it) }
        cache.removeForBook("y", keepBitmap = e.bitmap)
        assertNull(cache.get(key("y", 1)))
        assertFalse("the kept bitmap is not recycled", e.bitmap.isRecycled)
        assertSame("other books stay", other, cache.get(key("z", 0)))

        cache.setPinnedBitmap(other.bitmap)
        val last = page().also { cache.put(key("z", 1), it) }
        // Clearing recycles what the cache held except the pinned bitmap.
        cache.clear()
        assertNull(cache.get(key("z", 0)))
        assertTrue(last.bitmap.isRecycled)
        assertFalse(other.bitmap.isRecycled)
        cache.put(key("z", 0), other)
        cache.put(key("z", 0), page())
        assertFalse("a pinned bitmap survives its key's replacement", other.bitmap.isRecycled)
    }

    @Test
    fun sideThirdsAndSwipesTurnFollowingTheReadingDirection() {
        // A tap left of the first third or right of the last; the edges and the middle do nothing.
        val xs = listOf(0, 99, 100, 150, 200, 201, 299)
        // Width 300: x below 100 is the left third and above 200 the right; 100 and 200 themselves
        // do nothing.
        assertEquals(listOf(Previous, Previous, null, null, null, Next, Next), xs.map { ReaderNavigation.fromTap(it, 300, rtlReading = false) })
        assertEquals(listOf(Next, Next, null, null, null, Previous, Previous), xs.map { ReaderNavigation.fromTap(it, 300, rtlReading = true) })
        // A zero-width view turns no page, even at x 0.
        assertNull(ReaderNavigation.fromTap(0, 0, rtlReading = false))
        // A swipe of at least 80 px: rightward (positive) is next left to right, previous right to left.
        val swipes = listOf(-300f, -80f, -79.9f, 0f, 79.9f, 80f, 300f)
        // Negative dx is leftward; a move of 79.9 is short of the 80 px threshold.
        assertEquals(listOf(Previous, Previous, null, null, null, Next, Next), swipes.map { ReaderNavigation.fromSwipe(it, rtlReading = false) })
        // Right to left swaps Next and Previous and leaves every null in place.
        assertEquals(listOf(Next, Next, null, null, null, Previous, Previous), swipes.map { ReaderNavigation.fromSwipe(it, rtlReading = true) })
    }

    private companion object {
        /**
         * Height of the narrow page that makes the splitter leave a thin last piece.
         */
        const val THIN_PAGE_HEIGHT = 3928f
    }
}
