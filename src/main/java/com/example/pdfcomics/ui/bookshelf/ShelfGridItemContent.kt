/*
 * Builds the per-row content lambda for the shelf's lazy grid, where each lazy index draws one
 * ShelfRow laid out with gridColumnCount columns. Every row receives the same callbacks and
 * selection state unchanged.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.data.model.ShelfItem

@Composable
internal fun shelfGridItemContent(
    items: List<Int>,
    rows: List<List<ShelfItem>>,
    gridColumnCount: Int,
    onOpenBook: (String) -> Unit,
    onBookCoverClick: (String) -> Unit,
    onBookCoverLongClick: (ComicBook) -> Unit,
    onBookTitleLongClick: (ComicBook) -> Unit,
    onFolderClick: (String) -> Unit,
    onFolderLongClick: (ComicFolder) -> Unit,
    selectionMode: Boolean,
    selectedPaths: List<String>,
): @Composable (LazyItemScope.(Int) -> Unit) =
    @Composable { idx ->
        // Each index stands for one row of the grid.
        // The value is discarded; the read makes an index past the end of items throw.
        items[idx]
        // rows is looked up separately from items, so if rows is shorter than items, an index in
        // range for items but not for rows renders a ShelfRow with an empty list instead of
        // failing.
        ShelfRow(
            items = rows.getOrNull(idx).orEmpty(),
            gridColumnCount = gridColumnCount,
            onOpenBook = onOpenBook,
            onBookCoverClick = onBookCoverClick,
            onBookCoverLongClick = onBookCoverLongClick,
            onBookTitleLongClick = onBookTitleLongClick,
            onFolderClick = onFolderClick,
            onFolderLongClick = onFolderLongClick,
            selectionMode = selectionMode,
            selectedPaths = selectedPaths,
        )
    }
