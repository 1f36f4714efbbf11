package com.example.pdfcomics

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

/** Makes the PDFs the tests read: white pages with dark panels in a grid, separated by white gutters. */
object TestPdfs {
    /** A page of [width] x [height] points with [rows] x [cols] panels inside a white margin. */
    data class Page(val width: Float = 600f, val height: Float = 850f, val rows: Int = 2, val cols: Int = 2)

    val portrait = Page()
    val spread = Page(width = 1200f, height = 850f, rows = 2, cols = 4)
    val tall = Page(width = 600f, height = 3000f, rows = 6, cols = 1)

    fun write(file: File, pages: List<Page>): File {
        file.parentFile?.mkdirs()
        PDDocument().use { doc ->
            pages.forEachIndexed { index, spec ->
                val page = PDPage(PDRectangle(spec.width, spec.height))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { content ->
                    val margin = 40f
                    val gutter = 30f
                    val cellW = (spec.width - 2 * margin - (spec.cols - 1) * gutter) / spec.cols
                    val cellH = (spec.height - 2 * margin - (spec.rows - 1) * gutter) / spec.rows
                    // A shade per page so pages can be told apart in a rendered bitmap.
                    val shade = (0.1f + 0.05f * (index % 8))
                    content.setNonStrokingColor(shade, shade, shade)
                    for (r in 0 until spec.rows) for (c in 0 until spec.cols) {
                        content.addRect(margin + c * (cellW + gutter), margin + r * (cellH + gutter), cellW, cellH)
                    }
                    content.fill()
                }
            }
            doc.save(file)
        }
        return file
    }

    /** [count] plain portrait pages. */
    fun simple(file: File, count: Int = 3): File = write(file, List(count) { portrait })
}
