/*
 * Turns a PDF into the ordered list of slices the reader steps through. For each page it reads the
 * page size and, when auto-split is on, renders a bitmap at a width clamped to 360–1440 px.
 * ScreenAdaptiveSplitter is asked first and LongPageSplitter second whether to cut the page;
 * otherwise the page stays whole. Each page that is processed without a non-memory error yields at
 * least one slice. After the loop, every slice is renumbered with its list position as
 * globalIndex.
 */
package com.example.pdfcomics.core.reader

import android.graphics.Bitmap
import com.example.pdfcomics.core.image.LongPageSplitter
import com.example.pdfcomics.core.image.ScreenAdaptiveSplitter
import com.example.pdfcomics.core.pdf.PdfDocumentService
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File

object ReadingIndexBuilder {

    fun buildFullPages(pageCount: Int): List<ReadingSlice> =
        (0 until pageCount).map { ReadingSlice.fullPage(it) }

    fun build(
        pdfFile: File,
        settings: ReaderSettings,
        screen: ScreenMetrics
    ): List<ReadingSlice> {
        val slices = mutableListOf<ReadingSlice>()
        // Example: a 1080 px wide screen renders at 1080 px, a 2000 px one at 1440 px and a 320 px
        // one at 360 px.
        val renderWidth = screen.widthPx.coerceIn(360, 1440)

        val built = PdfDocumentService.open(pdfFile).use { doc ->
            val pageCount = doc.pageCount
            for (pdfIndex in 0 until pageCount) {
                var bitmap: Bitmap? = null
                try {
                    // The page is opened only to read its size and is closed before renderPage is
                    // called.
                    val page = doc.renderer.openPage(pdfIndex)
                    val pageWidth = page.width
                    val pageHeight = page.height
                    page.close()

                    // With auto-split off, no bitmap is rendered, so both split branches are
                    // skipped and the page stays whole.
                    bitmap = if (settings.autoSplitLongPage) {
                        doc.renderPage(pdfIndex, renderWidth)
                    } else {
                        null
                    }

                    // Screen-adaptive splitting takes priority; long-page strips are tried only
                    // when it declines.
                    if (bitmap != null && ScreenAdaptiveSplitter.shouldSplit(pageWidth, pageHeight, bitmap)) {
                        val fractions = ScreenAdaptiveSplitter.buildSliceFractions(
                            bitmap,
                            pageWidth,
                            pageHeight,
                            settings.rtlReading
                        )
                        var added = 0
                        for (frac in fractions) {
                            // Skip slices that are too thin or too narrow
                            if (frac.bottom - frac.top >= 0.006f && frac.right - frac.left >= 0.05f) {
                                slices += ReadingSlice(
                                    pdfPageIndex = pdfIndex,
                                    topFraction = frac.top,
                                    bottomFraction = frac.bottom,
                                    leftFraction = frac.left,
                                    rightFraction = frac.right
                                )
                                added++
                            }
                        }
                        // If every fraction was filtered out, the page falls back to a single
                        // full-page slice so it is never dropped.
                        if (added == 0) {
                            slices += ReadingSlice.fullPage(pdfIndex)
                        }
                    } else if (bitmap != null && LongPageSplitter.isLongPage(pageWidth, pageHeight)) {
                        // A long page is cut into strips at its white gutters, top to bottom.
                        val strips = LongPageSplitter.detectVerticalStrips(bitmap)
                        var added = 0
                        if (LongPageSplitter.shouldUseStrips(strips)) {
                            // Strip bounds become fractions of the bitmap height, so they do not
                            // depend on render size. For example, the 0.006 threshold on a 4000 px
                            // tall render is 24 px.
                            for ((top, bottom) in LongPageSplitter.toFractions(strips, bitmap.height)) {
                                // Skip strips that are too thin
                                if (bottom - top >= 0.006f) {
                                    slices += ReadingSlice(pdfPageIndex = pdfIndex, topFraction = top, bottomFraction = bottom)
                                    added++
                                }
                            }
                        }
                        if (added == 0) {
                            slices += ReadingSlice.fullPage(pdfIndex)
                        }
                    } else {
                        slices += ReadingSlice.fullPage(pdfIndex)
                    }
                } catch (e: OutOfMemoryError) {
                    // Running out of memory while rendering or splitting falls back to the whole
                    // page, but slices already added for this page remain.
                    slices += ReadingSlice.fullPage(pdfIndex)
                } finally {
                    // The bitmap only serves analysis and is recycled on every path, including
                    // after an error.
                    bitmap?.let { if (!it.isRecycled) it.recycle() }
                }
            }
            slices.toList()
        }

        // Indices are assigned after all pages are done, so globalIndex equals the slice's
        // position in the returned list.
        return built.mapIndexed { index, slice ->
            slice.copy(globalIndex = index)
        }
    }
}
