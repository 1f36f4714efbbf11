/*
 * Crops light margins by moving the top and bottom edges inward past rows with too few dark
 * pixels, then the left and right edges past columns, counting only the rows between the found top
 * and bottom. A pixel is content when its Rec. 601 luma is below the threshold. The input itself
 * is returned when either side is under 8 px, when nothing would be cut, or when the whole image
 * is light.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max

/**
 * Crops uniform white/light margins.
 */
object WhiteBorderTrimmer {

    private const val WHITE_THRESHOLD = 245
    /**
     * A line needs about this share of content pixels, and never fewer than one, before it counts
     * as content.
     */
    private const val MIN_CONTENT_RATIO = 0.015f

    fun trim(bitmap: Bitmap, threshold: Int = WHITE_THRESHOLD): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width < 8 || height < 8) return bitmap

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        fun isContent(pixel: Int): Boolean {
            val luma = Color.red(pixel) * 0.299 +
                Color.green(pixel) * 0.587 +
                Color.blue(pixel) * 0.114
            return luma < threshold
        }

        fun rowHasContent(y: Int): Boolean {
            val needed = max(1, (width * MIN_CONTENT_RATIO).toInt())
            var count = 0
            for (x in 0 until width) {
                if (isContent(pixels[y * width + x])) {
                    count++
                    if (count >= needed) return true
                }
            }
            return false
        }

        fun colHasContent(x: Int, top: Int, bottom: Int): Boolean {
            // The count needed here scales with the kept height, top through bottom inclusive, not
            // the full height.
            val needed = max(1, ((bottom - top + 1) * MIN_CONTENT_RATIO).toInt())
            var count = 0
            for (y in top..bottom) {
                if (isContent(pixels[y * width + x])) {
                    count++
                    if (count >= needed) return true
                }
            }
            return false
        }

        var top = 0
        while (top < height && !rowHasContent(top)) top++
        var bottom = height - 1
        while (bottom > top && !rowHasContent(bottom)) bottom--

        var left = 0
        while (left < width && !colHasContent(left, top, bottom)) left++
        var right = width - 1
        while (right > left && !colHasContent(right, top, bottom)) right--

        val cropW = right - left + 1
        val cropH = bottom - top + 1
        // For an all-light image, top runs past the last row, so both crop sizes come out as zero
        // and the original bitmap is returned.
        if (cropW <= 0 || cropH <= 0) return bitmap
        if (cropW == width && cropH == height) return bitmap

        return Bitmap.createBitmap(bitmap, left, top, cropW, cropH)
    }
}
