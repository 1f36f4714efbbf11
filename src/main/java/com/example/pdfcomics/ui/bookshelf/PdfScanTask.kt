/*
 * Runs a MediaStore PDF search for one fixed, already trimmed query as a suspending call.
 */
package com.example.pdfcomics.ui.bookshelf

import android.app.Application

import com.example.pdfcomics.core.scan.MediaStorePdfScanner
import com.example.pdfcomics.core.scan.ScannedPdf

import kotlinx.coroutines.CoroutineScope

/** Runs [MediaStorePdfScanner.search] for the trimmed PDF search query. */
internal class PdfScanTask(private val ctx: Application, private val trimmed: String) {
    /**
     * Returns the scanner's list for the stored query as is, with no filtering or caching here.
     */
    suspend fun invoke(scope: CoroutineScope): List<ScannedPdf> = MediaStorePdfScanner.search(ctx, trimmed)
}
