/*
 * Opens the PDF at the path through the view model and returns its page count.
 */
package com.example.pdfcomics.ui.reader

internal fun countPdfPages(model: ReaderViewModel, path: String): Int {
    return model.openPdf(path).pageCount
}
