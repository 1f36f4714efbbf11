/*
 * Checks the image helpers on synthetic bitmaps drawn by page(): white-margin trimming, long-page
 * strip splitting, spread halving, panel detection and enhancement. Each test draws white pages
 * with solid blocks at known pixel positions, runs one helper, and asserts exact sizes,
 * rectangles, instance identity or pixel ranges. Native graphics mode makes Canvas drawing and
 * getPixel work on real pixels, which the exact colour comparisons need.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The image rules the reader and the covers rest on, on bitmaps drawn here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageRulesTest {

    /** A white [w] x [h] bitmap with the [blocks] filled in [color]. */
    private fun page(w: Int, h: Int, vararg blocks: Rect, color: Int = Color.BLACK): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { this.color = color }
        blocks.forEach { canvas.drawRect(it, paint) }
        return bitmap
    }

    @Test
    fun whiteBorderTrimmerCropsMarginsButKeepsFullAndBlankPages() {
        // A lone speck in the margin is under 1.5 % of a row and must not stop the crop.
        val bitmap = page(200, 300, Rect(40, 50, 160, 250), Rect(5, 5, 6, 6))
        // The block spans x 40..160 and y 50..250, so the crop must be 120 x 200 with black at
        // both corners. The 1-pixel speck is 0.5 % of a 200-pixel row.
        val trimmed = WhiteBorderTrimmer.trim(bitmap)
        assertEquals(120, trimmed.width)
        assertEquals(200, trimmed.height)
        assertEquals(Color.BLACK, trimmed.getPixel(0, 0))
        assertEquals(Color.BLACK, trimmed.getPixel(119, 199))

        // A fully covered page and an all-white page must both come back as the same instance, not
        // a copy.
        val full = page(200, 300, Rect(0, 0, 200, 300))
        assertSame("nothing to trim", full, WhiteBorderTrimmer.trim(full))
        val blank = page(200, 300)
        assertSame("an all-white page is kept whole", blank, WhiteBorderTrimmer.trim(blank))
        // A light grey under the cover threshold (248) counts as content there, not under the default 245.
        val grey = page(100, 100, Rect(20, 20, 80, 80), color = Color.rgb(246, 246, 246))
        // Grey 246 is above the default 245, so the whole page counts as white and is returned
        // unchanged. At 248, the grey square 20..80 counts as content and the crop is 60 wide.
        assertSame(grey, WhiteBorderTrimmer.trim(grey))
        assertEquals(60, WhiteBorderTrimmer.trim(grey, 248).width)
    }

    @Test
    fun longPageSplitterCutsAtGuttersInOrder() {
        // A ratio of 1400 / 1000 counts as long; a zero width never does.
        assertTrue(LongPageSplitter.isLongPage(600, 3000))
        assertTrue("the threshold is inclusive", LongPageSplitter.isLongPage(1000, 1400))
        assertTrue(!LongPageSplitter.isLongPage(600, 800))
        assertTrue(!LongPageSplitter.isLongPage(0, 850))

        // Taller than 1600: analysed scaled down, strips mapped back to full size.
        val blocks = listOf(Rect(20, 30, 380, 570), Rect(20, 630, 380, 1170), Rect(20, 1230, 380, 1770), Rect(20, 1830, 380, 2370))
        // Four 540-pixel blocks are separated by 60-pixel gutters on a 2400-pixel page. Each strip
        // must span the full width and contain its block, each cut must fall in a gutter, and the
        // last strip must reach the bottom.
        val strips = LongPageSplitter.detectVerticalStrips(page(400, 2400, *blocks.toTypedArray()))
        assertEquals(4, strips.size)
        assertTrue(LongPageSplitter.shouldUseStrips(strips))
        strips.forEachIndexed { i, strip ->
            assertEquals(0, strip.left)
            assertEquals(400, strip.right)
            val block = blocks[i]
            assertTrue("strip $i $strip holds block $block", strip.top <= block.top && strip.bottom >= block.bottom)
            if (i > 0) {
                assertTrue("cut in the gutter", strip.top >= blocks[i - 1].bottom && strips[i - 1].bottom <= block.top)
            }
        }
        assertEquals(2400, strips.last().bottom)

        // One strip taller than 1.55 x width is cut into pieces that cover it in order.
        val solid = LongPageSplitter.detectVerticalStrips(page(300, 1500, Rect(0, 0, 300, 1500)))
        // With no gutter, the 1500-pixel strip exceeds 1.55 × 300 = 465. It must be cut into
        // pieces of at most 465 pixels, and 1500 / 465 ≈ 3.2 gives at least 4 pieces, meeting end
        // to end from 0 to 1500.
        assertTrue(solid.size >= 4)
        assertEquals(0, solid.first().top)
        assertEquals(1500, solid.last().bottom)
        solid.zipWithNext().forEach { (a, b) -> assertEquals(a.bottom, b.top) }
        solid.forEach { assertTrue(it.height() <= 465) }

        // A page without gutters that fits gives one strip: no split.
        assertTrue(!LongPageSplitter.shouldUseStrips(LongPageSplitter.detectVerticalStrips(page(300, 400, Rect(10, 10, 290, 390)))))

        // Fractions are the strip edges divided by the page height, so 750 / 1500 = 0.5. No strips
        // means the whole page, from 0 to 1.
        assertEquals(listOf(0f to 0.5f, 0.5f to 1f), LongPageSplitter.toFractions(listOf(Rect(0, 0, 300, 750), Rect(0, 750, 300, 1500)), 1500))
        assertEquals(listOf(0f to 1f), LongPageSplitter.toFractions(emptyList(), 1500))
    }

    @Test
    fun spreadHalvesFollowReadingDirection() {
        val spread = page(1200, 850)
        // A blank 1200 x 850 spread is split in two. Reading right to left, the first slice ends
        // at the right edge and the second starts at the left edge; the bounds only require each
        // slice to reach past the middle.
        val rtl = ScreenAdaptiveSplitter.buildSliceFractions(spread, 1200, 850, rtlReading = true)
        assertEquals(2, rtl.size)
        assertEquals("right half first", 1f, rtl[0].right, 0f)
        assertTrue(rtl[0].left < 0.5f && rtl[1].right > 0.5f)
        assertEquals(0f, rtl[1].left, 0f)
        val ltr = ScreenAdaptiveSplitter.buildSliceFractions(spread, 1200, 850, rtlReading = false)
        assertEquals(0f, ltr[0].left, 0f)
        assertEquals(listOf(ScreenAdaptiveSplitter.SliceFractions.full), ScreenAdaptiveSplitter.buildSliceFractions(page(600, 850), 600, 850, true))
    }

    @Test
    fun panelDetectorFindsGridPanelsInReadingOrder() {
        val cells = mutableListOf<Rect>()
        // Six 240-pixel cells in 3 rows and 2 columns with 40-pixel gutters, added row by row with
        // the left cell first. The detector must return exactly these bounds, in this order,
        // indexed 0 to 5.
        for (r in 0 until 3) for (c in 0 until 2) cells += Rect(40 + c * 280, 40 + r * 280, 280 + c * 280, 280 + r * 280)
        val panels = PanelDetector.detect(page(600, 900, *cells.toTypedArray()))
        assertEquals(cells, panels.map { it.bounds })
        assertEquals((0 until 6).toList(), panels.map { it.index })
        assertEquals(2, PanelDetector.detect(page(600, 900, *cells.toTypedArray()), maxPanels = 2).size)

        assertEquals("a blank page is one panel", listOf(Rect(0, 0, 600, 900)), PanelDetector.detect(page(600, 900)).map { it.bounds })
    }

    @Test
    fun enhancerBoostsGreyPagesMoreThanColourAndLeavesTheSource() {
        val grey = page(64, 64, Rect(0, 0, 64, 64), color = Color.rgb(200, 200, 200))
        // The source must keep its grey 200 and the output must be a different bitmap. The grey
        // page's red rises into 206..211, while a colour page with the same red gets only
        // 202..206.
        val out = MangaImageEnhancer.enhance(grey)
        assertNotSame(grey, out)
        assertEquals(Color.rgb(200, 200, 200), grey.getPixel(10, 10))
        assertTrue(Color.red(out.getPixel(10, 10)) in 206..211)

        val colour = page(64, 64, Rect(0, 0, 64, 64), color = Color.rgb(200, 100, 100))
        assertTrue("milder boost for colour", Color.red(MangaImageEnhancer.enhance(colour).getPixel(10, 10)) in 202..206)

        // Sharpening darkens the dark side of an edge in a grey page, never in a colour page.
        val edge = page(64, 64, Rect(0, 0, 32, 64), color = Color.rgb(100, 100, 100))
        // Pixel 31 is the last dark column next to the white half. With default sharpening it must
        // come out darker than with sharpenStrength 0.
        val flat = MangaImageEnhancer.enhance(edge, sharpenStrength = 0f).getPixel(31, 32)
        assertTrue(Color.red(MangaImageEnhancer.enhance(edge).getPixel(31, 32)) < Color.red(flat))
    }
}
