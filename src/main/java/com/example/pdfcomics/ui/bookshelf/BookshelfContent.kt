/*
 * Renders the bookshelf screen body: a control bar for sort order and view style sits above a
 * wooden backdrop that shows the items as either a shelf grid or a list, with an empty-shelf
 * message and a loading spinner layered on top. All state comes in from the caller as Compose
 * state handles and is read during composition, so writes made here or elsewhere recompose this
 * content. Taps either toggle selection or open a book, depending on selectionMode. The rename
 * action seeds the pending book and its editable title together.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ShelfItem

/**
 * Keeps no state of its own and does no sorting. Changing sortMode here only updates the shared
 * state, and the items shown are always the sortedItems list this instance was built with.
 */
internal class BookshelfContent(
    private val sortMode: MutableState<ShelfSortMode>,
    private val viewMode: MutableState<ShelfViewMode>,
    private val sortedItems: List<ShelfItem>,
    private val selectedPaths: SnapshotStateList<String>,
    private val onOpenBook: (String) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val toggleBookSelection: (String) -> Unit,
    private val enterSelectionWithBook: (ComicBook) -> Unit,
    private val bookPendingRename: MutableState<ComicBook?>,
    private val renameBookText: MutableState<String>,
    private val uiState: State<BookshelfUiState>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            ShelfControlBar(
                sortMode = sortMode.value,
                viewMode = viewMode.value,
                onCycleSort = {
                    sortMode.value =
                        when (sortMode.value) {
                            ShelfSortMode.NameAsc -> ShelfSortMode.NameDesc
                            ShelfSortMode.NameDesc -> ShelfSortMode.Recent
                            ShelfSortMode.Recent -> ShelfSortMode.NameAsc
                        }
                },
                onViewMode = { viewMode.value = it },
            )

            // Box draws its children in order. The backdrop goes first so it stays underneath, and
            // the spinner goes last so it is drawn on top of everything.
            Box(modifier = Modifier.fillMaxSize()) {
                WoodBackdrop(Modifier.fillMaxSize())

                when (viewMode.value) {
                    ShelfViewMode.Shelf -> {
                        // In shelf mode the grid is composed even when there are no items, and the
                        // empty message is laid over it. List mode instead shows the message in
                        // place of the list.
                        ShelfGrid(
                            items = sortedItems,
                            isSelectionMode = selectionMode.value,
                            selectedPaths = selectedPaths,
                            onBookClick = onOpenBook,
                            onBookToggle = { path ->
                                if (selectionMode.value) {
                                    toggleBookSelection(path)
                                } else {
                                    onOpenBook(path)
                                }
                            },
                            onBookLongClick = enterSelectionWithBook,
                            onBookOpenContextRename = { book ->
                                bookPendingRename.value = book
                                renameBookText.value = book.displayTitle
                            },
                            onFolderOpen = { },
                            onFolderToggle = { },
                        )
                        if (sortedItems.isEmpty()) {
                            Text(
                                text = stringResource(R.string.bookshelf_empty),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(24.dp),
                                color = ShelfPalette.titleMuted,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }

                    ShelfViewMode.List -> {
                        if (sortedItems.isEmpty()) {
                            Text(
                                text = stringResource(R.string.bookshelf_empty),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(24.dp),
                                color = ShelfPalette.titleMuted,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        } else {
                            ShelfListView(
                                items = sortedItems,
                                isSelectionMode = selectionMode.value,
                                selectedPaths = selectedPaths,
                                onBookClick = { path -> onOpenBook(path) },
                                onBookToggle = { path ->
                                    if (selectionMode.value) {
                                        toggleBookSelection(path)
                                    } else {
                                        onOpenBook(path)
                                    }
                                },
                                onBookLongClick = enterSelectionWithBook,
                                onBookOpenContextRename = { book ->
                                    bookPendingRename.value = book
                                    renameBookText.value = book.displayTitle
                                },
                                onFolderOpen = { },
                                onFolderToggle = { },
                            )
                        }
                    }
                }

                // The spinner is drawn over whichever view is active, including over the empty
                // message, for as long as isLoading stays true.
                if (uiState.value.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ShelfPalette.accent,
                    )
                }
            }
        }
    }
}
