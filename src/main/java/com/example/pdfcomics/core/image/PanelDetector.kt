/*
 * Finds comic panels by working on a copy of the page at most 960 px on its long side. detect
 * builds a row-major ink map indexed y * w + x, gets cut lines from findGutters, turns them into
 * bands with bandsFromGutters and crops each band crossing to its ink with contentBounds. Kept
 * boxes are scaled back to input pixels, pruned by mergeOverlapping and ordered top first, then
 * left.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * Heuristic comic panel detection on a small downscaled bitmap.
 * Looks for light gutters (rows/columns that are mostly white) and
 * splits the page into a grid of candidate panel rectangles, then
 * drops cells that contain almost no ink.
 */
object PanelDetector {

    /**
     * bounds are in input-bitmap pixels; index is the position in the sorted list that detect
     * returns.
     */
    data class Panel(val bounds: Rect, val index: Int)

    fun detect(bitmap: Bitmap, maxPanels: Int = 24): List<Panel> {
        val scaled = scaleDown(bitmap, 960)
        val w = scaled.width
        val h = scaled.height

        // Build a binary ink map: dark-enough pixels
        val ink = BooleanArray(w * h)
        val luma = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val px = scaled.getPixel(x, y)
                // Rec. 601 luma weights; a value below 210 of 255 counts as ink, so pale tints
                // still read as free space.
                val l = (Color.red(px) * 0.299 + Color.green(px) * 0.587 + Color.blue(px) * 0.114).toInt()
                luma[y * w + x] = l
                ink[y * w + x] = l < 210
            }
        }

        val scaleX = bitmap.width.toFloat() / w
        val scaleY = bitmap.height.toFloat() / h

        // Find horizontal gutters (rows with very few ink px)
        val hGutters = findGutters(h, w, horizontal = true, ink = ink, w = w, minFreeRatio = 0.02f)
        // Vertical gutters
        val vGutters = findGutters(w, h, horizontal = false, ink = ink, w = w, minFreeRatio = 0.02f)

        val rowRanges = bandsFromGutters(0, h, hGutters)
        val colRanges = bandsFromGutters(0, w, vGutters)

        val panels = mutableListOf<Rect>()
        for (rr in rowRanges) {
            for (cc in colRanges) {
                // Adding 1 to the inclusive band ends gives the exclusive right and bottom that
                // contentBounds expects; cells with no ink are skipped.
                val r = contentBounds(ink, w, cc.first, rr.first, cc.last + 1, rr.last + 1) ?: continue
                // Example: a 640x960 copy has area 614400, so a cropped box under 18432 px², about
                // 136 px square, is dropped.
                if ((r.width() * r.height()).toFloat() / (w * h) < 0.03f) continue // skip tiny specks
                panels.add(
                    Rect(
                        (r.left * scaleX).toInt(),
                        (r.top * scaleY).toInt(),
                        (r.right * scaleX).toInt(),
                        (r.bottom * scaleY).toInt(),
                    )
                )
            }
        }

        if (panels.isEmpty()) panels.add(Rect(0, 0, bitmap.width, bitmap.height))

        val deduped = mergeOverlapping(panels)
        /**
         * Top is compared first, so a box starting one pixel higher comes first even if it lies
         * further right.
         */
        return deduped.sortedWith(compareBy({ it.top }, { it.left }))
            .take(maxPanels)
            .mapIndexed { i, r -> Panel(r, i) }
    }

    // ---- image helpers ----

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longSide = max(bitmap.width, bitmap.height)
        // Small images come back as the same object; larger ones shrink by one ratio, with each
        // side kept at least 1 px.
        if (longSide <= maxSide) return bitmap
        val ratio = maxSide.toFloat() / longSide
        val nw = max(1, (bitmap.width * ratio).toInt())
        val nh = max(1, (bitmap.height * ratio).toInt())
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }

    /** Returns the midpoints of runs of nearly ink-free rows (or columns) to cut at. */
    private fun findGutters(
        size: Int,
        orthogonal: Int,
        horizontal: Boolean,
        ink: BooleanArray,
        w: Int,
        minFreeRatio: Float,
    ): List<Int> {
        val counts = IntArray(size)
        for (i in 0 until size) {
            var c = 0
            for (j in 0 until orthogonal) {
                // w is the row stride in both directions: i is a row when horizontal and a column
                // otherwise.
                val idx = if (horizontal) i * w + j else j * w + i
                if (ink[idx]) c++
            }
            counts[i] = c
        }
        // Example: a width of 640 gives a limit of 12 ink pixels per free row; with size 960 a run
        // must span max(2, 9) = 9 lines before its midpoint becomes a cut.
        val limit = (orthogonal * minFreeRatio).toInt()
        val freeRuns = mutableListOf<Int>()
        var start = -1
        // A run still open when the loop ends is not recorded, so blank space that reaches the
        // last line gives no cut.
        for (i in 0 until size) {
            val free = counts[i] <= limit
            if (free && start < 0) start = i
            if (!free && start >= 0) {
                if (i - start >= max(2, (size * 0.01f).toInt())) freeRuns.add((start + i) / 2)
                start = -1
            }
        }
        return freeRuns
    }

    private fun bandsFromGutters(start: Int, end: Int, gutters: List<Int>): List<IntRange> {
        val edges = listOf(start) + gutters.filter { it in start until end } + listOf(end)
        // Gaps of 4 lines or fewer are dropped. Example: end 960 with cuts 300 and 620 gives 0
        // until 300, 300 until 620 and 620 until 960.
        return edges.zipWithNext { a, b -> if (b - a > 4) a until b else null }.filterNotNull()
    }

    private fun contentBounds(
        ink: BooleanArray,
        w: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): Rect? {
        var minX = right
        var minY = bottom
        var maxX = left
        var maxY = top
        var found = false
        for (y in top until bottom) {
            for (x in left until right) {
                if (ink[y * w + x]) {
                    found = true
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        if (!found) return null
        return Rect(minX, minY, maxX + 1, maxY + 1)
    }

    private fun mergeOverlapping(rects: List<Rect>): List<Rect> {
        val result = mutableListOf<Rect>()
        // Boxes are taken largest first, and a box that overlaps a kept one by more than 35% of
        // the smaller area is discarded rather than unioned.
        for (r in rects.sortedByDescending { it.width() * it.height() }) {
            var merged = false
            for (existing in result) {
                if (Rect.intersects(existing, r) && overlapRatio(existing, r) > 0.35f) {
                    merged = true; break
                }
            }
            if (!merged) result.add(r)
        }
        return result
    }

    private fun overlapRatio(a: Rect, b: Rect): Float {
        val inter = Rect()
        if (!inter.setIntersect(a, b)) return 0f
        val ia = inter.width() * inter.height()
        // Dividing by the smaller area means a box lying wholly inside a bigger one scores 1.
        val smaller = min(a.width() * a.height(), b.width() * b.height())
        return if (smaller == 0) 0f else ia.toFloat() / smaller
    }
}
