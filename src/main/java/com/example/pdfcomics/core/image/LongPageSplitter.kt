/*
 * Finds runs of near-white rows in a tall page bitmap and turns the content between them into
 * full-width strip rectangles in the bitmap's own pixel coordinates. detectVerticalStrips scans a
 * copy scaled down to at most 1600 px on its longest side and collects the white bands between
 * panels. It cuts strips between those bands and scales them back up. It then passes them to
 * subdivideTallStrips, so no strip is much taller than the page is wide. toFractions turns strips
 * into top and bottom fractions of the page height, and shouldUseStrips tells callers whether at
 * least two pieces were found.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

/**
 * Detects wide horizontal white/gutter bands on long manga pages and splits
 * them into readable vertical strips.
 */
object LongPageSplitter {

    private const val MAX_STRIPS = 120
    private const val MIN_STRIPS = 2
    private const val MAX_STRIP_ASPECT = 1.55f
    /**
     * Pages at least 1.4 times as tall as wide count as long, for example 1000 x 1400.
     */
    const val LONG_PAGE_ASPECT_THRESHOLD = 1.4f

    fun isLongBitmap(bitmap: Bitmap): Boolean {
        // Width is clamped to 1 so the ratio stays finite for a zero-width bitmap.
        val ratio = bitmap.height.toFloat() / bitmap.width.coerceAtLeast(1)
        return ratio >= LONG_PAGE_ASPECT_THRESHOLD
    }

    fun detectVerticalStrips(bitmap: Bitmap): List<Rect> {
        val scaled = scaleDown(bitmap, maxSide = 1600)
        val width = scaled.width
        val height = scaled.height
        val pixels = BooleanArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = scaled.getPixel(x, y)
                val luminance = (Color.red(color) * 0.299 +
                    Color.green(color) * 0.587 +
                    Color.blue(color) * 0.114).toInt()
                // Uses the usual luma weights, and any pixel below 220 of 255 counts as ink, so
                // light greys still read as paper.
                pixels[y * width + x] = luminance < 220
            }
        }

        val darkPerRow = IntArray(height)
        for (y in 0 until height) {
            var count = 0
            for (x in 0 until width) {
                if (pixels[y * width + x]) count++
            }
            darkPerRow[y] = count
        }

        // For a 1000 x 1600 scaled page, a row is white with at most 12 dark pixels, a band needs
        // 4 rows and a strip needs 19 rows.
        val whiteRowThreshold = (width * 0.012f).toInt().coerceAtLeast(2)
        val minBandHeight = maxOf(2, (height * 0.0025f).toInt())
        val minStripHeight = (height * 0.012f).toInt().coerceAtLeast(6)
        val bands = mutableListOf<IntRange>()
        var inBand = false
        var bandStart = 0

        // A white run still open at the last row is never closed, so trailing whitespace stays
        // inside the final strip.
        for (y in 0 until height) {
            val isWhite = darkPerRow[y] <= whiteRowThreshold
            if (isWhite && !inBand) {
                inBand = true
                bandStart = y
            } else if (!isWhite && inBand) {
                val bandEnd = y
                if (bandEnd - bandStart >= minBandHeight) {
                    bands.add(bandStart until bandEnd)
                }
                inBand = false
            }
        }

        val rawStrips = mutableListOf<Rect>()
        var stripTop = 0
        for (band in bands) {
            if (band.first - stripTop >= minStripHeight) {
                rawStrips.add(Rect(0, stripTop, width, band.first))
            }
            // The next strip starts on the band's last white row, one row above the first ink row
            // below the band.
            stripTop = band.last
        }
        if (height - stripTop >= minStripHeight) {
            rawStrips.add(Rect(0, stripTop, width, height))
        }

        // No strip was tall enough, so the whole page at original size goes straight to
        // subdivision.
        if (rawStrips.isEmpty()) {
            return subdivideTallStrips(
                listOf(Rect(0, 0, bitmap.width, bitmap.height)),
                bitmap.width
            )
        }

        // This is the ratio of original to scaled height, for example 4800 / 1600 = 3, and it maps
        // scaled rows back to source rows.
        val scale = bitmap.height.toFloat() / height
        val originalStrips = rawStrips.map { strip ->
            Rect(
                0,
                (strip.top * scale).toInt().coerceAtLeast(0),
                bitmap.width,
                (strip.bottom * scale).toInt().coerceAtMost(bitmap.height)
            )
        }.filter { it.height() >= (bitmap.height * 0.008f).toInt() }

        // The cap of 120 is applied after subdivision, which sorts by top, so any extra pieces are
        // dropped from the bottom of the page.
        return subdivideTallStrips(originalStrips, bitmap.width).take(MAX_STRIPS)
    }

    /**
     * Splits any strip taller than [MAX_STRIP_ASPECT] × page width into sub-strips.
     */
    fun subdivideTallStrips(strips: List<Rect>, pageWidth: Int): List<Rect> {
        val maxHeight = (pageWidth * MAX_STRIP_ASPECT).toInt().coerceAtLeast(1)
        // With a 1000 px page, maxHeight is 1550 and minPiece is 120, so a 3200 px strip yields
        // 1550, 1550 and a 100 px tail that is discarded.
        val minPiece = (pageWidth * 0.12f).toInt().coerceAtLeast(1)
        val result = mutableListOf<Rect>()
        for (strip in strips.sortedBy { it.top }) {
            if (strip.height() <= maxHeight) {
                result.add(strip)
                continue
            }
            var top = strip.top
            while (top < strip.bottom) {
                val bottom = minOf(top + maxHeight, strip.bottom)
                if (bottom - top >= minPiece) {
                    result.add(Rect(strip.left, top, strip.right, bottom))
                }
                top = bottom
            }
        }
        // If every piece was too small, the input list is returned unchanged rather than an empty
        // list.
        return result.ifEmpty { strips }
    }

    fun toFractions(strips: List<Rect>, pageHeight: Int): List<Pair<Float, Float>> {
        // No strips means the whole page as a single range.
        if (strips.isEmpty()) return listOf(0f to 1f)
        return strips.map { rect ->
            val topF = rect.top.toFloat() / pageHeight
            val bottomF = rect.bottom.toFloat() / pageHeight
            topF.coerceIn(0f, 1f) to bottomF.coerceIn(0f, 1f)
        }
    }

    fun isLongPage(pageWidth: Int, pageHeight: Int): Boolean {
        // Unlike isLongBitmap, a non-positive width reports the page as not long.
        if (pageWidth <= 0) return false
        return pageHeight.toFloat() / pageWidth >= LONG_PAGE_ASPECT_THRESHOLD
    }

    /**
     * A single strip means splitting found nothing useful.
     */
    fun shouldUseStrips(strips: List<Rect>): Boolean = strips.size >= MIN_STRIPS

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest <= maxSide) return bitmap
        // A 1200 x 4800 page scales by 1600/4800 to 400 x 1600, while smaller bitmaps are returned
        // as they are.
        val ratio = maxSide.toFloat() / largest
        return Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * ratio).toInt()),
            maxOf(1, (bitmap.height * ratio).toInt()),
            true
        )
    }
}
