/*
 * Shows a snackbar with the scan_need_permission text and suspends until the snackbar is dismissed
 * or times out.
 */
package com.example.pdfcomics.ui.bookshelf

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.pdfcomics.R

internal suspend fun showPermissionSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    val message = context.getString(R.string.scan_need_permission)
    snackbarHostState.showSnackbar(message = message)
}
