/*
 * Immutable bookshelf screen state; the defaults mean idle with no message.
 */
package com.example.pdfcomics.ui.bookshelf

data class BookshelfUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val suggestPickBookshelfFolder: Boolean = false,
)
