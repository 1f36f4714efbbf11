/*
 * Decides whether a page is a wide spread, judged from either the page's own dimensions or the
 * decoded bitmap, and returns the slices to show as fractions of the bitmap. A wide page yields
 * two halves that overlap at the center, ordered by reading direction; any other page yields one
 * full slice.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap

/**
 * Decides whether wide comic spreads should be split into two screen widths,
 * and provides reading-order slice fractions.
 */
object ScreenAdaptiveSplitter {
    /**
     * A width-to-height ratio at or above this counts as wide; for example, 1200x1000 gives 1.2.
     */
    private const val WIDE_PAGE_ASPECT = 1.15f
    /**
     * Each half reaches 4% past the center, so both halves show the strip from 0.46 to 0.54.
     */
    private const val HORIZONTAL_OVERLAP = 0.04f

    data class SliceFractions(
        val top: Float,
        val bottom: Float,
        val left: Float = 0f,
        val right: Float = 1f,
    ) {
        companion object {
            val full = SliceFractions(0f, 1f, 0f, 1f)
        }
    }

    fun isWidePage(pageWidth: Int, pageHeight: Int): Boolean {
        // A zero or negative height is treated as not wide instead of being divided by.
        if (pageHeight <= 0) return false
        return pageWidth.toFloat() / pageHeight >= WIDE_PAGE_ASPECT
    }

    /** True when the decoded bitmap is wide enough to be a spread. */
    fun isWideBitmap(bitmap: Bitmap): Boolean {
        // Height is clamped to at least 1 before dividing.
        return bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1) >= WIDE_PAGE_ASPECT
    }

    fun shouldSplit(pageWidth: Int, pageHeight: Int, bitmap: Bitmap): Boolean {
        return isWidePage(pageWidth, pageHeight) || isWideBitmap(bitmap)
    }

    /** Slice order respects reading direction (left→right vs right→left). */
    fun buildSliceFractions(
        bitmap: Bitmap,
        pageWidth: Int,
        pageHeight: Int,
        rtlReading: Boolean,
    ): List<SliceFractions> {
        return if (shouldSplit(pageWidth, pageHeight, bitmap)) {
            horizontalHalves(rtlReading)
        } else {
            listOf(SliceFractions.full)
        }
    }

    fun horizontalHalves(rtlReading: Boolean): List<SliceFractions> {
        val leftHalf = SliceFractions(
            top = 0f,
            bottom = 1f,
            left = 0f,
            right = (0.5f + HORIZONTAL_OVERLAP).coerceAtMost(1f),
        )
        val rightHalf = SliceFractions(
            top = 0f,
            bottom = 1f,
            left = (0.5f - HORIZONTAL_OVERLAP).coerceAtLeast(0f),
            right = 1f,
        )
        // Right-to-left reading shows the right half first.
        return if (rtlReading) listOf(rightHalf, leftHalf) else listOf(leftHalf, rightHalf)
    }
}
