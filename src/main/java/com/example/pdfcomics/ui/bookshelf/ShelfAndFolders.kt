package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ComicFolder

/** Combiner that pairs the current shelf id with the folders list. */
internal class ShelfAndFolders {
    /**
     * A null shelf id passes through unchanged to the guard.
     */
    suspend fun invoke(shelfId: String?, list: List<ComicFolder>): Pair<String?, List<ComicFolder>> = shelfId to list
}
