/*
 * Shows the bookshelf-reset message as a snackbar; invoke suspends until the snackbar is dismissed
 * or its action is taken.
 */
package com.example.pdfcomics.ui.bookshelf

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.example.pdfcomics.R

internal class ShowBookshelfResetSnackbar(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(context.getString(R.string.folder_bookshelf_reset))
    }
}
