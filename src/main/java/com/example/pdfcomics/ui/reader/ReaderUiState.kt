/*
 * Snapshot of the reader screen: book, slices and position, rendered page, mode flags and
 * messages, with getters derived from the slice list.
 */
package com.example.pdfcomics.ui.reader

import com.example.pdfcomics.core.reader.ReadingSlice
import com.example.pdfcomics.core.reader.RenderedPage
import com.example.pdfcomics.data.model.ComicBook

data class ReaderUiState(
    val book: ComicBook? = null,
    val pdfPageCount: Int = 0,
    val slices: List<ReadingSlice> = emptyList(),
    val currentSliceIndex: Int = 0,
    val renderedPage: RenderedPage? = null,
    val isLoading: Boolean = false,
    val isSlicing: Boolean = false,
    val longPageSplitEnabled: Boolean = false,
    val panelMode: Boolean = false,
    val activePanelIndex: Int = 0,
    val error: String? = null,
    val snackMessage: String? = null,
    val isSavingFavorite: Boolean = false,
    val currentPageSaved: Boolean = false
) {
    /**
     * Never below 1, so an empty slice list still counts as one; 0 slices gives 1.
     */
    val totalSlices: Int
        get() = slices.size.coerceAtLeast(1)

    /**
     * Null when slices is empty or the index is out of range.
     */
    val currentSlice: ReadingSlice?
        get() = slices.getOrNull(currentSliceIndex)
}
