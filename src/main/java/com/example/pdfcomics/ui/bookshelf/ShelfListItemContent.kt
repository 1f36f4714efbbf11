/*
 * Builds the item-content lambda for the shelf's list view, drawing a ListBookRow or a
 * ListFolderRow according to which ShelfItem subtype sits at each index. Each callback that takes
 * an argument is wrapped in a no-argument lambda bound to that item's path, comic or folder.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.data.model.ShelfItem

/**
 * Each wrapper lambda is remembered with both the outer callback and the item as keys, so the same
 * instance is reused across recompositions until either of them changes. isSelected checks whether
 * the book's path appears anywhere in selectedPaths, so a path found at any position in that list
 * marks the book as selected.
 */
@Composable
internal fun shelfListItemContent(
    items: List<ShelfItem>,
    selectionMode: Boolean,
    selectedPaths: List<String>,
    onBookCoverClick: (String) -> Unit,
    onBookCoverLongClick: (ComicBook) -> Unit,
    onOpenBook: (String) -> Unit,
    onBookTitleLongClick: (ComicBook) -> Unit,
    onFolderClick: (String) -> Unit,
    onFolderLongClick: (ComicFolder) -> Unit,
): @Composable (LazyItemScope.(Int) -> Unit) =
    @Composable { idx ->
        when (val item = items[idx]) {
            is ShelfItem.Book ->
                ListBookRow(
                    comic = item.comic,
                    selectionMode = selectionMode,
                    isSelected = item.comic.path in selectedPaths,
                    onBookCoverClick = remember(onBookCoverClick, item) { { onBookCoverClick(item.comic.path) } },
                    onBookCoverLongClick = remember(onBookCoverLongClick, item) { { onBookCoverLongClick(item.comic) } },
                    onOpenBook = remember(onOpenBook, item) { { onOpenBook(item.comic.path) } },
                    onBookTitleLongClick = remember(onBookTitleLongClick, item) { { onBookTitleLongClick(item.comic) } },
                )
            is ShelfItem.Folder ->
                ListFolderRow(
                    folder = item,
                    onFolderClick = remember(onFolderClick, item) { { onFolderClick(item.folder.id) } },
                    onFolderLongClick = remember(onFolderLongClick, item) { { onFolderLongClick(item.folder) } },
                )
        }
    }
