/*
 * Runs cover generation through the cover cache and returns a Result, so callers get any thrown
 * error as a failure value.
 */
package com.example.pdfcomics.ui.bookshelf

import android.content.Context

import com.example.pdfcomics.core.pdf.CoverCache

import java.io.File

suspend fun ensureCoverResult(context: Context, bookPath: String): Result<File> {
    return try {
        Result.success(CoverCache.ensureCover(context, File(bookPath)))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
