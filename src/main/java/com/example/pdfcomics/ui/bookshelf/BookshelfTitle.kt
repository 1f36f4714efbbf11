/*
 * Renders the bookshelf title bar: a count of selected items while selection mode is on, otherwise
 * the current shelf name, which opens a dropdown for switching shelves. All state is held by the
 * caller and passed in. This composable reads those values and writes the flags back:
 * showShelfMenu opens and closes the menu, shelfPendingManage receives a long-pressed shelf, and
 * createShelfText with showCreateShelfDialog prepare the create dialog. Shelf switches go through
 * viewModel.selectShelf, with null for the default shelf or a shelf id otherwise.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R
import com.example.pdfcomics.data.model.ComicFolder

@Composable
fun BookshelfTitle(
    selectedPaths: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>,
    showShelfMenu: MutableState<Boolean>,
    currentShelfName: State<String>,
    viewModel: BookshelfViewModel,
    currentShelfId: State<String?>,
    shelves: State<List<ComicFolder>>,
    shelfPendingManage: MutableState<ComicFolder?>,
    createShelfText: MutableState<String>,
    showCreateShelfDialog: MutableState<Boolean>
) {
    // Selection mode replaces the whole shelf switcher, so the menu cannot be opened while items
    // are selected; with three selected paths, selection_count is formatted with 3, and the text
    // recomposes as the list changes.
    if (selectionMode.value) {
        Text(text = stringResource(R.string.selection_count, selectedPaths.size), fontWeight = FontWeight.SemiBold)
    } else {
        // The Box anchors the DropdownMenu to the title row, so the menu opens at the title.
        Box {
            Row(
                modifier = Modifier
                    .clickable { showShelfMenu.value = true }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = currentShelfName.value, fontWeight = FontWeight.SemiBold)
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = stringResource(R.string.shelf_switch),
                    tint = Color.White
                )
            }
            // Visibility follows showShelfMenu, and every item below sets it false, so any choice
            // or dismissal closes the menu.
            DropdownMenu(
                expanded = showShelfMenu.value,
                onDismissRequest = { showShelfMenu.value = false }
            ) {
                // The default shelf is represented by a null id, so its icon shows only while
                // currentShelfId is null.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.shelf_default)) },
                    onClick = {
                        viewModel.selectShelf(null)
                        showShelfMenu.value = false
                    },
                    leadingIcon = if (currentShelfId.value == null) {
                        { Icon(Icons.Default.LibraryBooks, contentDescription = stringResource(R.string.shelf_switch)) }
                    } else null
                )
                // Items appear in list order, and the current shelf is marked by bold text and the
                // leading icon, both matched by id.
                shelves.value.forEach { shelf ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = shelf.name,
                                fontWeight = if (shelf.id == currentShelfId.value) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            viewModel.selectShelf(shelf.id)
                            showShelfMenu.value = false
                        },
                        // Long press marks the shelf for management and closes the menu
                        modifier = Modifier.pointerInput(shelf.id) {
                            // The gesture block restarts only when shelf.id changes, because
                            // pointerInput is keyed by it. It watches the initial pass: the item's
                            // own click consumes the press in the main pass, where a long press
                            // was never seen; the release after a long press is consumed so no
                            // click follows.
                            awaitEachGesture {
                                awaitFirstDown(pass = PointerEventPass.Initial)
                                // Waits up to longPressTimeoutMillis for the release; a release in
                                // time returns non-null and is left to onClick as a tap, while a
                                // null result counts as a long press. For example, with a 500 ms
                                // timeout, holding for 600 ms opens management.
                                if (withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(PointerEventPass.Initial) } == null) {
                                    // The caller decides what to do with the shelf placed here.
                                    shelfPendingManage.value = shelf
                                    showShelfMenu.value = false
                                    // The safe call skips consuming when the gesture ends in
                                    // cancellation rather than a release.
                                    waitForUpOrCancellation(PointerEventPass.Initial)?.consume()
                                }
                            }
                        },
                        leadingIcon = if (currentShelfId.value == shelf.id) {
                            { Icon(Icons.Default.LibraryBooks, contentDescription = stringResource(R.string.shelf_switch)) }
                        } else null
                    )
                }
                HorizontalDivider()
                // The text is cleared before the dialog opens, so it does not show the previously
                // typed name.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.shelf_create)) },
                    onClick = {
                        showShelfMenu.value = false
                        createShelfText.value = ""
                        showCreateShelfDialog.value = true
                    },
                    leadingIcon = {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.shelf_create))
                    }
                )
            }
        }
    }
}
