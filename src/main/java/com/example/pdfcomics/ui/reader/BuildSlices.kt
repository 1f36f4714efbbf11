/*
 * Builds the list of reading slices for a PDF file from the given settings and the view model's
 * current screen metrics.
 */
package com.example.pdfcomics.ui.reader

import com.example.pdfcomics.core.reader.ReadingIndexBuilder
import com.example.pdfcomics.core.reader.ReadingSlice
import com.example.pdfcomics.data.settings.ReaderSettings
import java.io.File

internal fun buildSlices(pdfFile: File, settings: ReaderSettings, model: ReaderViewModel): List<ReadingSlice> =
    ReadingIndexBuilder.build(pdfFile, settings, model.screenMetrics)
