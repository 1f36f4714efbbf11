package com.example.pdfcomics.ui.bookshelf

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.pdfcomics.core.pdf.CoverCache

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCover(

    context: Context,

    bookPath: String,

    coverFile: MutableState<File>

) {

    // Generate the cover off the main thread when the cached file is missing or empty
    if (!coverFile.value.exists() ||
        coverFile.value.length() == 0L
    ) {

        withContext(Dispatchers.IO) {

            // Failure is ignored here, so the cover file is fetched below regardless.
            ensureCoverResult(context, bookPath)

        }

        // The path comes from CoverCache rather than from the generation result.
        coverFile.value = CoverCache.getCoverFile(context, bookPath)
    }
}
