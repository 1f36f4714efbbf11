/*
 * Improves a page bitmap for reading by first producing a new contrast-stretched copy. For pages
 * judged black-and-white, it then sharpens that copy with a 3x3 kernel blended back by a strength
 * factor. enhance picks the path: colour pages get milder contrast and no sharpening. Sharpening
 * is also skipped when strength is zero or less or the page exceeds 2.5 million pixels.
 */
package com.example.pdfcomics.core.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * Post-processing tuned for black-and-white manga / comics (high-contrast line art).
 */
object MangaImageEnhancer {

    private const val MAX_SHARPEN_PIXELS = 2_500_000

    fun enhance(
        source: Bitmap,
        contrastBoost: Float = 1.12f,
        sharpenStrength: Float = 0.35f
    ): Bitmap {
        val colorful = isColorful(source)
        val working = applyContrast(
            source,
            contrast = if (colorful) 1.06f else contrastBoost
        )
        val tooLarge = working.width * working.height > MAX_SHARPEN_PIXELS
        // For example, a 2000 x 1500 page has 3,000,000 pixels, which is above the limit, so only
        // contrast is applied.
        if (colorful || sharpenStrength <= 0f || tooLarge) return working
        return sharpen(working, sharpenStrength)
    }

    // Samples a coarse grid and reports whether enough pixels are saturated to count as a color page.
    private fun isColorful(bitmap: Bitmap): Boolean {
        // Dividing by 24 gives about 24 samples per axis, roughly 576 in all.
        val stepX = maxOf(1, bitmap.width / 24)
        val stepY = maxOf(1, bitmap.height / 24)
        var colorfulPixels = 0
        var total = 0
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val color = bitmap.getPixel(x, y)
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val maxC = maxOf(r, g, b)
                val minC = minOf(r, g, b)
                // A pixel counts as coloured when its channels differ by more than 18 and it is
                // not near black, so grey and dark ink are ignored.
                if (maxC - minC > 18 && maxC > 40) colorfulPixels++
                total++
            }
        }
        // More than 8 percent is needed, which with 576 samples means 47 or more.
        return total > 0 && colorfulPixels.toFloat() / total > 0.08f
    }

    private fun applyContrast(source: Bitmap, contrast: Float): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The offset keeps mid-grey fixed, since each channel maps to contrast * (v - 127.5) +
        // 127.5. With 1.12 the offset is -15.3, so 200 becomes about 209 and 50 about 41, and
        // alpha passes through.
        val offset = 0.5f * (1f - contrast) * 255f
        val matrix = ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, offset,
                0f, contrast, 0f, 0f, offset,
                0f, 0f, contrast, 0f, offset,
                0f, 0f, 0f, 1f, 0f
            )
        )
        paint.colorFilter = ColorMatrixColorFilter(matrix)
        canvas.drawBitmap(source, 0f, 0f, paint)
        return output
    }

    private fun sharpen(source: Bitmap, strength: Float): Bitmap {
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        // Results go into a copy while reads use the original, so changed pixels never feed their
        // neighbours, and edge rows and columns keep their original values.
        val out = pixels.copyOf()
        // The kernel weights sum to 1, so flat areas come out unchanged and only edges are pushed
        // apart.
        val kernel = floatArrayOf(
            0f, -1f, 0f,
            -1f, 5f, -1f,
            0f, -1f, 0f
        )
        // Strength is clamped so the blend stays between the original value and the fully
        // sharpened one.
        val amount = strength.coerceIn(0f, 1f)

        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var r = 0f
                var g = 0f
                var b = 0f
                var index = 0
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val color = pixels[(y + ky) * width + (x + kx)]
                        val weight = kernel[index++]
                        r += Color.red(color) * weight
                        g += Color.green(color) * weight
                        b += Color.blue(color) * weight
                    }
                }
                val center = pixels[y * width + x]
                // Color.rgb produces an opaque pixel, so source alpha is not carried over for
                // inner pixels.
                out[y * width + x] = Color.rgb(
                    blendChannel(amount, Color.red(center), r),
                    blendChannel(amount, Color.green(center), g),
                    blendChannel(amount, Color.blue(center), b)
                )
            }
        }

        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, width, 0, 0, width, height)
        return result
    }

    /**
     * Mixes the original and sharpened values. With amount 0.35, channel 100 and sum 160, the
     * result is 65 + 56 = 121. The clamp handles kernel sums outside 0 to 255.
     */
    private fun blendChannel(amount: Float, channel: Int, sum: Float): Int =
        (channel * (1f - amount) + sum * amount).toInt().coerceIn(0, 255)
}
