/*
 * Shows a snackbar with the folder_image_set text and suspends until the snackbar is dismissed or
 * times out.
 */
package com.example.pdfcomics.ui.bookshelf

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.pdfcomics.R

internal suspend fun showFolderImageSetSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    val message = context.getString(R.string.folder_image_set)
    snackbarHostState.showSnackbar(message = message)
}
