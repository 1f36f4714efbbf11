package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ComicFolder

/** Clears the shelf selection when the selected shelf id no longer exists among the folders. */
internal class ShelfSelectionGuard(private val viewModel: BookshelfViewModel) {
    suspend fun invoke(pair: Pair<String?, List<ComicFolder>>) {
        val shelfId = pair.first
        val list = pair.second
        // A null or blank id means no shelf selected, so nothing is cleared.
        if (!shelfId.isNullOrBlank() && list.none { it.id == shelfId }) {
            viewModel.selectShelf(null)
        }
    }
}
