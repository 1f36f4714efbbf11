/*
 * Draws the items of one shelf in two layouts. The grid layout puts books and folders three to a
 * wooden plank, and the list layout gives each item one row. Both layouts take the same callbacks
 * and build their rows through helper functions, and the caller chooses which layout to show. A
 * book has two tap targets: its cover, which in the grid is used for selection, and its title,
 * which opens or renames it. Each cover keeps its own file and loading state, keyed on the book's
 * path.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.pdfcomics.R
import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.model.ComicBook
import com.example.pdfcomics.data.model.ComicFolder
import com.example.pdfcomics.data.model.ShelfItem
import java.io.File

/** Name a shelf item sorts and shows by: a book's display title or a folder's name. */
internal fun displayName(item: ShelfItem): String =
    when (item) {
        is ShelfItem.Book -> item.comic.displayTitle
        is ShelfItem.Folder -> item.folder.name
    }

/** Sort button (cycles the sort mode) and the shelf / list view toggles. */
@Composable
internal fun ShelfControlBar(
    sortMode: ShelfSortMode,
    viewMode: ShelfViewMode,
    onCycleSort: () -> Unit,
    onViewMode: (ShelfViewMode) -> Unit,
) {
    // The bar has a white background so it stands out above the wood backdrop.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label names the current mode. Moving to the next mode is left to the caller through
        // onCycleSort.
        TextButton(onClick = onCycleSort) {
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.sort_cycle), tint = ShelfPalette.topBar)
            Text(
                stringResource(
                    when (sortMode) {
                        ShelfSortMode.NameAsc -> R.string.sort_name_asc
                        ShelfSortMode.NameDesc -> R.string.sort_name_desc
                        ShelfSortMode.Recent -> R.string.sort_recent
                    }
                ),
                color = ShelfPalette.topBar,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        Spacer(Modifier.weight(1f))
        // Each button passes its fixed mode, so tapping the view already shown just sets it again.
        IconButton(onClick = { onViewMode(ShelfViewMode.Shelf) }) { ShelfControlBarIcon(viewMode) }
        IconButton(onClick = { onViewMode(ShelfViewMode.List) }) { shelfControlBarViewListIcon(viewMode)() }
    }
}

/** Light wood wall behind the shelves. */
@Composable
internal fun WoodBackdrop(modifier: Modifier) {
    // The gradient runs from top to bottom, from woodBack to woodBackDeep.
    Box(modifier.background(Brush.verticalGradient(listOf(ShelfPalette.woodBack, ShelfPalette.woodBackDeep))))
}

/** Wooden shelf rows of gridColumnCount items; at least four planks are drawn, empty ones too. */
@Composable
internal fun ShelfGrid(
    items: List<ShelfItem>,
    isSelectionMode: Boolean,
    selectedPaths: List<String>,
    onBookClick: (String) -> Unit,
    onBookToggle: (String) -> Unit,
    onBookLongClick: (ComicBook) -> Unit,
    onBookOpenContextRename: (ComicBook) -> Unit,
    onFolderOpen: (String) -> Unit,
    onFolderToggle: (ComicFolder) -> Unit,
) {
    // Three items stand on each plank. ShelfRow fills unused slots with spacers, so every column
    // keeps the same width.
    val gridColumnCount = 3
    // chunked keeps the order of the items, and only its last row can be short. For example, 7
    // items give rows of 3, 3 and 1.
    val rows = items.chunked(gridColumnCount)
    // Four planks are always drawn. 7 items give 3 rows, so the indices are 0 to 3 and index 3 is
    // an empty plank. 0 items give four empty planks. 14 items give 5 rows and no empty plank.
    val rowIndices = (0 until maxOf(rows.size, 4)).toList()
    val itemContent = shelfGridItemContent(
        rowIndices, rows, gridColumnCount, onBookClick, onBookToggle, onBookLongClick,
        onBookOpenContextRename, onFolderOpen, onFolderToggle, isSelectionMode, selectedPaths,
    )
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(
            count = rowIndices.size,
            key = shelfGridItemKey(rowIndices) { idx, _ -> rows.getOrNull(idx)?.first()?.key ?: "plank:$idx" },
            contentType = shelfGridContentType(rowIndices),
            itemContent = itemContent,
        )
    }
}

/** Plain list of the shelf's items. */
@Composable
internal fun ShelfListView(
    items: List<ShelfItem>,
    isSelectionMode: Boolean,
    selectedPaths: List<String>,
    onBookClick: (String) -> Unit,
    onBookToggle: (String) -> Unit,
    onBookLongClick: (ComicBook) -> Unit,
    onBookOpenContextRename: (ComicBook) -> Unit,
    onFolderOpen: (String) -> Unit,
    onFolderToggle: (ComicFolder) -> Unit,
) {
    val itemContent = shelfListItemContent(
        items, isSelectionMode, selectedPaths, onBookToggle, onBookLongClick,
        onBookClick, onBookOpenContextRename, onFolderOpen, onFolderToggle,
    )
    // One lazy row per item. The helpers get the same list, so the count, the keys and the content
    // types all line up by index.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(
            count = items.size,
            key = shelfListItemKey(items) { _, item -> item.key },
            contentType = shelfListContentType(items),
            itemContent = itemContent,
        )
    }
}

/** One plank: the items standing on it, then the board itself. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ShelfRow(
    items: List<ShelfItem>,
    gridColumnCount: Int,
    onOpenBook: (String) -> Unit,
    onBookCoverClick: (String) -> Unit,
    onBookCoverLongClick: (ComicBook) -> Unit,
    onBookTitleLongClick: (ComicBook) -> Unit,
    onFolderClick: (String) -> Unit,
    onFolderLongClick: (ComicFolder) -> Unit,
    selectionMode: Boolean,
    selectedPaths: List<String>,
) {
    // Items stand on top, followed by a 14dp board and a 3dp edge strip beneath it.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // The minimum height keeps empty planks spaced like filled ones. Bottom alignment makes
        // covers of different heights stand on the board.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, start = 8.dp, end = 8.dp).heightIn(min = 150.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            items.forEach { item ->
                Column(modifier = Modifier.weight(1f)) {
                    when (item) {
                        is ShelfItem.Book -> {
                            // A cover tap goes to onBookCoverClick, which the caller uses for
                            // selection. A tap on the title goes to onOpenBook.
                            BookCover(
                                comic = item.comic,
                                selectionMode = selectionMode,
                                isSelected = item.comic.path in selectedPaths,
                                modifier = Modifier.fillMaxWidth().aspectRatio(0.7f),
                                onClick = { onBookCoverClick(item.comic.path) },
                                onLongClick = { onBookCoverLongClick(item.comic) },
                            )
                            Text(
                                text = item.comic.displayTitle,
                                color = ShelfPalette.title,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = { onOpenBook(item.comic.path) },
                                        onLongClick = { onBookTitleLongClick(item.comic) },
                                    )
                                    .padding(top = 4.dp),
                            )
                        }
                        is ShelfItem.Folder -> {
                            // The folder tile uses the same 0.7 ratio as a cover, so folders and
                            // books line up on one plank.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(0.7f)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(ShelfPalette.woodBackDeep)
                                    .combinedClickable(
                                        onClick = { onFolderClick(item.folder.id) },
                                        onLongClick = { onFolderLongClick(item.folder) },
                                    ),
                            ) {
                                Icon(Icons.Default.Folder, contentDescription = null, tint = ShelfPalette.titleMuted, modifier = Modifier.align(Alignment.Center).size(40.dp))
                            }
                            Text(item.folder.name, color = ShelfPalette.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            // This adds one weighted spacer per empty slot. A last row with 1 item gets 2 spacers,
            // so that item stays one third wide instead of filling the plank. A full row gets
            // none.
            repeat(gridColumnCount - items.size) { Spacer(Modifier.weight(1f)) }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp)
                .background(Brush.verticalGradient(listOf(ShelfPalette.plankHi, ShelfPalette.plankMid, ShelfPalette.plankLo))),
        )
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(ShelfPalette.plankEdge))
    }
}

/** List row of a book: cover (tap / long press select), title and progress (tap opens, long press renames). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ListBookRow(
    comic: ComicBook,
    selectionMode: Boolean,
    isSelected: Boolean,
    onBookCoverClick: () -> Unit,
    onBookCoverLongClick: () -> Unit,
    onOpenBook: () -> Unit,
    onBookTitleLongClick: () -> Unit,
) {
    // The row is clipped before the translucent white is painted, so the background has rounded
    // corners. The inner padding is applied after the background, so it sits inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.7f))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BookCover(
            comic = comic,
            selectionMode = selectionMode,
            isSelected = isSelected,
            modifier = Modifier.width(56.dp).aspectRatio(0.7f),
            onClick = onBookCoverClick,
            onLongClick = onBookCoverLongClick,
        )
        // Title and progress form one click target: a tap opens the book and a long press renames
        // it. Taps on the cover are handled by BookCover.
        Column(
            modifier = Modifier
                .weight(1f)
                .combinedClickable(onClick = onOpenBook, onLongClick = onBookTitleLongClick)
                .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        ) {
            Text(comic.displayTitle, color = ShelfPalette.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // lastPage is zero-based, so the progress line shows only after the first page. For
            // example, lastPage 4 of 20 pages passes 5 and 20 to the string.
            if (comic.lastPage > 0) {
                Text(
                    stringResource(R.string.reading_progress, comic.lastPage + 1, comic.totalPages),
                    color = ShelfPalette.titleMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** List row of a folder with its book count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ListFolderRow(
    folder: ShelfItem.Folder,
    onFolderClick: () -> Unit,
    onFolderLongClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.7f))
            .combinedClickable(onClick = onFolderClick, onLongClick = onFolderLongClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Folder, contentDescription = null, tint = ShelfPalette.titleMuted)
        Text(folder.folder.name, color = ShelfPalette.title, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        // bookCount is supplied by the folder item itself; it is not computed here.
        Text(stringResource(R.string.folder_books_count, folder.bookCount), color = ShelfPalette.titleMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A book's cover card; the cover of page 1 is made on first show through loadComicCover. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BookCover(
    comic: ComicBook,
    selectionMode: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val context = LocalContext.current
    // The state starts with the cache file for this path, which may not exist yet. Keying the
    // remember on the path resets it when a lazy slot shows a different book.
    val coverFile = remember(comic.path) { mutableStateOf(CoverCache.getCoverFile(context, comic.path)) }
    val coverLoading = remember(comic.path) { mutableStateOf(false) }
    // The effect restarts when the path changes and is cancelled when the cover leaves
    // composition. It fills coverFile and coverLoading, which the overlay reads.
    LaunchedEffect(comic.path) { loadComicCover(context, comic, coverFile, coverLoading) }
    // lastPage is zero-based: the first page gives no bar, the last page a full one.
    val progress = if (comic.totalPages > 1) comic.lastPage.toFloat() / (comic.totalPages - 1) else 0f
    // The image inside has no content description, so the title is set as the card's description
    // for screen readers.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .semantics { contentDescription = comic.displayTitle },
    ) {
        // For example, 10 pages with lastPage 4 give 4/9, about 0.44, and lastPage 9 gives 1. A
        // book with one page or none always gives 0.
        ComicBookCardOverlay(selectionMode, isSelected, progress, coverFile, coverLoading)
    }
}

/** The cover image once its file exists, a spinner while it is made, else a book icon. */
@Composable
internal fun BoxScope.CoverImage(file: File, loading: Boolean) {
    when {
        // A file that exists but is empty is treated like a missing cover. It falls through to the
        // spinner or the icon.
        file.exists() && file.length() > 0L ->
            AsyncImage(model = file, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The spinner shows only while the loading flag is set. If that flag is off and no usable
        // file exists, the book icon is shown instead.
        loading ->
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(20.dp), strokeWidth = 2.dp, color = ShelfPalette.accent)
        else ->
            Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, tint = ShelfPalette.titleMuted, modifier = Modifier.align(Alignment.Center))
    }
}

/** Checkbox in the cover's corner while selecting. */
@Composable
internal fun BoxScope.SelectionCheckboxOverlay(isSelected: Boolean) {
    // Because onCheckedChange is null, the checkbox only shows the state. Taps fall through to the
    // cover's own click handling.
    Checkbox(checked = isSelected, onCheckedChange = null, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
}
