/*
 * Generates cached PDF covers for a shelf listing on the IO dispatcher, touching only book items
 * whose cover file is missing or zero bytes.
 */
package com.example.pdfcomics.ui.bookshelf

import android.app.Application

import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.model.ShelfItem

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads PDF covers for the active shelf on the IO pool when missing or empty. */
internal class ShelfCoverLoader(private val viewModel: BookshelfViewModel) {
    suspend fun load(list: List<ShelfItem>) {
        if (list.isEmpty()) return
        withContext(Dispatchers.IO) {
            val application = viewModel.getApplication<Application>()
            // Only Book entries are processed; other shelf item kinds are dropped here.
            val books = list.filterIsInstance<ShelfItem.Book>().map { it.comic }
            for (book in books) {
                val coverFile = CoverCache.getCoverFile(application, book.path)
                if (coverFile.exists() && coverFile.length() != 0L) continue
                // runCatching absorbs a failure for one book so the loop goes on to the next.
                runCatching { CoverCache.ensureCover(application, File(book.path)) }
            }
        }
    }
}
