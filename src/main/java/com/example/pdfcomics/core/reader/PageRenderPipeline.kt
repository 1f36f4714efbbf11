/*
 * Turns a ReadingSlice into a RenderedPage. Whole-page slices go through renderPage and others
 * through renderPageRegion with the slice fractions, then trimming, enhancement and panel
 * detection run as ReaderSettings and detectPanels allow. The File overload opens and closes a
 * document for one call. The handle overload lets a caller reuse an open document across slices,
 * and the caller keeps ownership of it.
 */
package com.example.pdfcomics.core.reader

import android.graphics.Bitmap
import com.example.pdfcomics.core.image.MangaImageEnhancer
import com.example.pdfcomics.core.image.PanelDetector
import com.example.pdfcomics.core.image.WhiteBorderTrimmer
import com.example.pdfcomics.core.pdf.PdfDocumentHandle
import com.example.pdfcomics.core.pdf.PdfDocumentService
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File

/**
 * 阅读器渲染管线：对一个 [ReadingSlice] 渲染整页或区域 → 去白边（仅整页）→ 增强 → 可选的分格检测。
 */
class PageRenderPipeline {

    fun renderSlice(
        pdfFile: File,
        slice: ReadingSlice,
        targetWidth: Int,
        settings: ReaderSettings,
        detectPanels: Boolean = false,
    ): RenderedPage {
        val doc = PdfDocumentService.open(pdfFile)
        // finally closes the document even when rendering throws.
        return try {
            renderSlice(doc, slice, targetWidth, settings, detectPanels)
        } finally {
            doc.close()
        }
    }

    fun renderSlice(
        doc: PdfDocumentHandle,
        slice: ReadingSlice,
        targetWidth: Int,
        settings: ReaderSettings,
        detectPanels: Boolean = false,
    ): RenderedPage {
        var bitmap: Bitmap = if (slice.isFullPage) {
            doc.renderPage(slice.pdfPageIndex, targetWidth)
        } else {
            doc.renderPageRegion(
                slice.pdfPageIndex,
                targetWidth,
                slice.topFraction,
                slice.bottomFraction,
                slice.leftFraction,
                slice.rightFraction,
            )
        }
        // 只对整页去白边；区域切片保持原样。
        if (settings.trimWhiteBorder && slice.isFullPage) {
            bitmap = WhiteBorderTrimmer.trim(bitmap)
        }
        // Enhancement runs after trimming, and panel detection gets the bitmap after every enabled
        // step.
        if (settings.enhanceManga) {
            bitmap = MangaImageEnhancer.enhance(
                bitmap,
                settings.contrastBoost,
                settings.sharpenStrength,
            )
        }
        val panels = if (detectPanels) PanelDetector.detect(bitmap) else emptyList()
        return RenderedPage(bitmap, panels, slice)
    }
}
