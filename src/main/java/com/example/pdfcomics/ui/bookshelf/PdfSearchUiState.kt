/*
 * Immutable state of a PDF search, which by default is an empty, unstarted search.
 */
package com.example.pdfcomics.ui.bookshelf

data class PdfSearchUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: List<PdfSearchResult> = emptyList(),
    val searched: Boolean = false,
)
