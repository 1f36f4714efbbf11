/*
 * Builds the body of the move-to-shelf dialog: each button moves the current selection, closes the
 * dialog by clearing its flag and then leaves selection mode, so the caller owns both the dialog
 * flag and the selection list.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.pdfcomics.R

import com.example.pdfcomics.data.model.ComicFolder

/**
 * Lists the move targets for the selected books: first an entry that takes them out of
 * any shelf, then one entry per shelf.
 */
@Composable
internal fun MoveToShelfOptions(
    model: BookshelfViewModel,
    selectedPaths: SnapshotStateList<String>,
    exitSelectionMode: () -> Unit,
    showMoveToShelfDialog: MutableState<Boolean>,
    shelves: State<List<ComicFolder>>,
) {
    Column {
        // A null shelf id is what makes this entry take the books out of any shelf; toList hands
        // the model a plain copy of the selection rather than the live snapshot list.
        TextButton(
            onClick = {
                model.moveBooksToShelf(selectedPaths.toList(), null)
                showMoveToShelfDialog.value = false
                exitSelectionMode()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.shelf_default))
        }
        // Reading shelves.value here makes the buttons recompose when the shelf list changes; an
        // empty list leaves only the first entry.
        shelves.value.forEach { shelf ->
            TextButton(
                onClick = {
                    model.moveBooksToShelf(selectedPaths.toList(), shelf.id)
                    showMoveToShelfDialog.value = false
                    exitSelectionMode()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(shelf.name)
            }
        }
    }
}
