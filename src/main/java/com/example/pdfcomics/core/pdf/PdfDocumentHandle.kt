/*
 * Wraps an open PdfRenderer and its descriptor and turns pages into ARGB_8888 bitmaps. renderPage
 * scales a whole page through computeSize, which caps pixels and height; renderPageRegion crops by
 * page fractions with its own 6,000,000 pixel cap. Both paint the background and then render
 * through a Matrix. close releases both objects, and no render may follow it.
 */
package com.example.pdfcomics.core.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.Closeable
import kotlin.math.sqrt

/**
 * 持有已打开的 PDF 及其渲染器，关闭时一并释放。
 */
class PdfDocumentHandle(
    private val descriptor: ParcelFileDescriptor,
    val renderer: PdfRenderer,
) : Closeable {

    val pageCount: Int get() = renderer.pageCount

    fun renderPage(
        pageIndex: Int,
        targetWidth: Int,
        backgroundColor: Int = Color.WHITE,
    ): Bitmap {
        require(pageIndex in 0 until pageCount) { "页码越界: $pageIndex" }
        renderer.openPage(pageIndex).use { page ->
            val (width, height, scale) = computeSize(page.width, page.height, targetWidth)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The bitmap is filled first because render only draws page content, so transparent
            // page areas take this colour.
            Canvas(bitmap).drawColor(backgroundColor)
            val matrix = Matrix().apply { postScale(scale, scale) }
            page.render(
                bitmap,
                null,
                matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
            )
            return bitmap
        }
    }

    /**
     * 渲染页面中的一个矩形区域：纵向 [topFraction..bottomFraction]、横向 [leftFraction..rightFraction]
     * （均为相对整页的 0~1 比例）。区域宽度缩放到 [targetWidth]，总像素超过 6,000,000 时等比缩小。
     */
    fun renderPageRegion(
        pageIndex: Int,
        targetWidth: Int,
        topFraction: Float,
        bottomFraction: Float,
        leftFraction: Float = 0f,
        rightFraction: Float = 1f,
        backgroundColor: Int = Color.WHITE,
    ): Bitmap {
        require(pageIndex in 0 until pageCount) { "页码越界: $pageIndex" }
        renderer.openPage(pageIndex).use { page ->
            val t = topFraction.coerceIn(0f, 1f)
            // An inverted or empty range still yields a thin strip, e.g. top 0.5 and bottom 0.3
            // give 0.5..0.501.
            val b = bottomFraction.coerceIn(0f, 1f).coerceAtLeast(t + 0.001f)
            val l = leftFraction.coerceIn(0f, 1f)
            val r = rightFraction.coerceIn(0f, 1f).coerceAtLeast(l + 0.001f)
            // 区域在页面坐标中的位置，经 Matrix 平移到原点再缩放
            val x0 = page.width * l
            val x1 = page.width * r
            val y0 = page.height * t
            val y1 = page.height * b
            val w = (x1 - x0).coerceAtLeast(1f)
            val h = (y1 - y0).coerceAtLeast(1f)
            // e.g. a 600-wide page with l=0 and r=0.5 gives w=300, so targetWidth 1200 gives s=4.
            var s = targetWidth.toFloat() / w
            var bmpW = (w * s).toInt().coerceAtLeast(1)
            var bmpH = (h * s).toInt().coerceAtLeast(1)
            // Shrinking by the square root keeps the aspect ratio, e.g. 4000×2000 gives
            // sqrt(0.75)≈0.866, about 3464×1732.
            if (bmpW.toLong() * bmpH > 6_000_000L) {
                s *= sqrt(6_000_000.0 / (bmpW * bmpH)).toFloat()
                bmpW = (w * s).toInt().coerceAtLeast(1)
                bmpH = (h * s).toInt().coerceAtLeast(1)
            }
            val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawColor(backgroundColor)
            val matrix = Matrix().apply {
                // The translate comes before the scale, so the region's corner reaches the origin
                // in page units.
                setTranslate(-x0, -y0)
                postScale(s, s)
            }
            page.render(
                bitmap,
                null,
                matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
            )
            return bitmap
        }
    }

    /** 计算目标尺寸：宽度 targetWidth，按比例算高度；并限制总像素数与最大高度，防 OOM。 */
    private fun computeSize(pageWidth: Int, pageHeight: Int, targetWidth: Int): Triple<Int, Int, Float> {
        var scale = targetWidth.toFloat() / pageWidth.toFloat()
        var width = targetWidth.coerceAtLeast(1)
        var height = (pageHeight * scale).toInt().coerceAtLeast(1)

        val maxPixels = 8_000_000L
        val pixels = width.toLong() * height.toLong()
        if (pixels > maxPixels) {
            val shrink = sqrt(maxPixels.toDouble() / (width * height)).toFloat()
            scale *= shrink
            width = (pageWidth * scale).toInt().coerceAtLeast(1)
            height = (pageHeight * scale).toInt().coerceAtLeast(1)
        }
        // Height is capped after the pixel cap, e.g. a 20×1000 page at width 400 gives exactly
        // 8,000,000 pixels and passes, then scale 20 becomes 16.384, about 327×16384.
        if (height > 16384) {
            val shrink = 16384f / height
            scale *= shrink
            width = (pageWidth * scale).toInt().coerceAtLeast(1)
            height = (pageHeight * scale).toInt().coerceAtLeast(1)
        }
        return Triple(width, height, scale)
    }

    override fun close() {
        // The renderer closes before the descriptor it reads.
        renderer.close()
        descriptor.close()
    }
}
