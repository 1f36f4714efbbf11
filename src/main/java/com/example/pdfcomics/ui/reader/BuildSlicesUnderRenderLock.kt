/*
 * Rebuilds reading slices for the PDF at a path while holding the view model's render mutex.
 */
package com.example.pdfcomics.ui.reader

import com.example.pdfcomics.core.reader.ReadingIndexBuilder
import com.example.pdfcomics.core.reader.ReadingSlice
import com.example.pdfcomics.data.settings.ReaderSettings
import kotlinx.coroutines.sync.withLock
import java.io.File

internal suspend fun buildSlicesUnderRenderLock(
    model: ReaderViewModel,
    path: String,
    settings: ReaderSettings
): List<ReadingSlice> = model.renderMutex.withLock {
    // The PDF is closed inside the lock, so other holders of the mutex never see it mid-close.
    model.closePdf()
    ReadingIndexBuilder.build(File(path), settings, model.screenMetrics)
}
