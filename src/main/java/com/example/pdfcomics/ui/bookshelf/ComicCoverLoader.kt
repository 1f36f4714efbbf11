package com.example.pdfcomics.ui.bookshelf

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.model.ComicBook
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the cover on the IO dispatcher when the cached file is missing or empty; failures are ignored.
internal suspend fun loadComicCover(
    context: Context,
    book: ComicBook,
    coverFile: MutableState<File>,
    coverLoading: MutableState<Boolean>,
) {
    val cur = coverFile.value
    // An empty cover file counts as missing and is rebuilt.
    if (!cur.exists() || cur.length() == 0L) {
        coverLoading.value = true
        withContext(Dispatchers.IO) {
            runCatching { CoverCache.ensureCover(context, File(book.path)) }
        }
        // Runs even when ensureCover fails, because runCatching swallows its exception, so
        // coverLoading still resets.
        coverFile.value = CoverCache.getCoverFile(context, book.path)
        coverLoading.value = false
    }
}
