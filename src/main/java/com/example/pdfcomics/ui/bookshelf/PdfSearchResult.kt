package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.core.scan.ScannedPdf

/**
 * One PDF search result: the scanned PDF, whether it is already imported, and the
 * matching book path, if any.
 */
data class PdfSearchResult(
    val scanned: ScannedPdf,
    val alreadyImported: Boolean,
    val bookPath: String?,
)
