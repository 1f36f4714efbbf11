/*
 * Draws the bookshelf screen's modal dialogs as Material3 AlertDialogs. Each shows only what it is
 * given and reports taps through callbacks; the only state involved is the name text the caller
 * hoists in a MutableState. A tap outside or the back gesture calls onDismiss, as does any cancel
 * button, and the caller must then stop composing the dialog to close it.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R

/**
 * A dialog with one name field: create shelf, rename shelf, rename book. The typed text goes to
 * onConfirm as it stands; blank or clashing names are refused by the view model with a message.
 * extraButton sits beside cancel (the shelf dialog's delete).
 */
@Composable
internal fun NameInputDialog(
    title: String,
    text: MutableState<String>,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    extraButton: (@Composable () -> Unit)? = null,
) {
    // The confirm button sends text.value with leading and trailing whitespace trimmed, so "  Vol
    // 1 " arrives as "Vol 1", while the state keeps the untrimmed text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.value.trim()) }) { Text(confirmLabel) }
        },
        dismissButton = {
            Row {
                // extraButton, when given, is composed before cancel in the same row.
                extraButton?.invoke()
                // Cancel only calls onDismiss and leaves text unchanged; resetting it is up to the
                // caller.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        },
    )
}

/** A yes / no question: delete the selected books, delete a shelf, pick a folder after a scan. */
@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm calls onConfirm without closing the dialog; the caller decides when to stop showing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Search of the device's PDFs by name. Each keystroke goes to onQueryChange (the view model waits
 * for a pause); a result shows whether it is on the shelf already or is imported on tap.
 */
@Composable
internal fun PdfSearchDialog(
    state: PdfSearchUiState,
    onQueryChange: (String) -> Unit,
    onResultClick: (PdfSearchResult) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both the confirm button, labelled cancel, and an outside tap call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.search_pdf_title)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.search_pdf_subtitle), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
                // The field shows state.query, so every typed character appears only once the
                // caller writes it back into the state.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = onQueryChange,
                    placeholder = { Text(stringResource(R.string.search_pdf_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The branches are tested in order, so a blank query shows the hint even while
                // isSearching is true.
                when {
                    state.query.isBlank() ->
                        Text(stringResource(R.string.search_pdf_empty_query), color = Color(0xFF888888), modifier = Modifier.padding(top = 12.dp))
                    state.isSearching ->
                        CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp))
                    // "No results" appears only after a finished search. Results that are empty
                    // before any search fall through to an empty list.
                    state.searched && state.results.isEmpty() ->
                        Text(stringResource(R.string.search_pdf_no_results), color = Color(0xFF888888), modifier = Modifier.padding(top = 12.dp))
                    else ->
                        LazyColumn(modifier = Modifier.heightIn(max = 360.dp).padding(top = 8.dp)) {
                            items(state.results) { result ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onResultClick(result) }
                                        .padding(vertical = 8.dp),
                                ) {
                                    Text(result.scanned.displayName)
                                    Text(
                                        stringResource(if (result.alreadyImported) R.string.search_pdf_on_shelf else R.string.search_pdf_tap_import),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (result.alreadyImported) ShelfPalette.progress else ShelfPalette.accent,
                                    )
                                }
                            }
                        }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** About the app (menu_about_message). */
@Composable
internal fun AboutDialog(onDismiss: () -> Unit) {
    // The dialog has one button, labelled cancel, and it only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.menu_about)) },
        text = { Text(stringResource(R.string.menu_about_message)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
