// Stand-in for a host part that Robolectric lacks: Android's PDF renderer.
// Under Robolectric the real android.graphics.pdf.PdfRenderer cannot open a file (its constructor
// throws), so this shadow, registered with `shadows=` in robolectric.properties, hands the work on
// to Apache PDFBox: page count, page size in points, rendering into a Bitmap through the given
// matrix, close. A file that is not a PDF fails as the real one does.
package com.example.pdfcomics.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @field:RealObject
    private lateinit var realRenderer: PdfRenderer

    private var input: ParcelFileDescriptor? = null
    internal var document: PDDocument? = null
    internal var pdfRenderer: PDFRenderer? = null
    internal var currentPage: PdfRenderer.Page? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        System.setProperty("java.awt.headless", "true")
        // The whole file is read from its start; the descriptor stays open until close().
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        val bytes = stream.readBytes()
        val doc = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted")
        }
        this.input = input
        document = doc
        pdfRenderer = PDFRenderer(doc)
    }

    @Implementation
    fun getPageCount(): Int {
        throwIfClosed()
        return document!!.numberOfPages
    }

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        throwIfClosed()
        check(currentPage == null) { "Current page not closed" }
        require(index in 0 until document!!.numberOfPages) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
        currentPage = page
        return page
    }

    @Implementation
    fun close() {
        throwIfClosed()
        currentPage?.close()
        document?.close()
        document = null
        pdfRenderer = null
        // As the real renderer does, it owns the descriptor it was given and closes it.
        input?.close()
        input = null
    }

    private fun throwIfClosed() {
        check(document != null) { "Already closed" }
    }

    /** Draws page [index] over the bitmap's pixels; [transform] maps page points to pixels. */
    internal fun render(index: Int, pageWidth: Int, pageHeight: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?) {
        val w = bitmap.width
        val h = bitmap.height
        val m = FloatArray(9)
        if (transform != null) {
            transform.getValues(m)
        } else {
            // Without a matrix the page is scaled to fill the clip, or else the whole bitmap.
            val dest = clip ?: Rect(0, 0, w, h)
            Matrix().apply {
                setScale(dest.width().toFloat() / pageWidth, dest.height().toFloat() / pageHeight)
                postTranslate(dest.left.toFloat(), dest.top.toFloat())
            }.getValues(m)
        }
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        try {
            g.background = Color(0, 0, 0, 0)
            if (clip != null) g.clip(Rectangle2D.Float(clip.left.toFloat(), clip.top.toFloat(), clip.width().toFloat(), clip.height().toFloat()))
            g.transform(
                AffineTransform(
                    m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
                    m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y],
                    m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y],
                ),
            )
            g.clip(Rectangle2D.Float(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()))
            pdfRenderer!!.renderPageToGraphics(index, g, 1f)
        } finally {
            g.dispose()
        }
        // The page is laid over what the bitmap already holds (the real renderer paints no
        // background of its own).
        val base = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val pixels = (base.raster.dataBuffer as DataBufferInt).data
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bg = base.createGraphics()
        bg.composite = AlphaComposite.SrcOver
        bg.drawImage(layer, 0, 0, null)
        bg.dispose()
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var width = 0
    private var height = 0
    private var closed = false

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
        val page = owner.document!!.getPage(index)
        val box = page.cropBox
        // Sizes in points, turned with the page's rotation, as the real page reports them.
        val turned = page.rotation % 180 != 0
        width = (if (turned) box.height else box.width).toInt()
        height = (if (turned) box.width else box.height).toInt()
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = width

    @Implementation
    fun getHeight(): Int = height

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Already closed" }
        require(renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY || renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            "Unsupported render mode"
        }
        owner.render(index, width, height, destination, destClip, transform)
    }

    @Implementation
    fun close() {
        check(!closed) { "Already closed" }
        closed = true
        owner.currentPage = null
    }
}
