/*
 * Wraps the Material 3 SnackbarHost so the bookshelf screen shows snackbars posted to the given
 * host state.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun BookshelfSnackbarHost(
    snackbarHostState: SnackbarHostState
) {
    SnackbarHost(hostState = snackbarHostState)
}
