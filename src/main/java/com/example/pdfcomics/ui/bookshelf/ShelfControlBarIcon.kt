/*
 * Draws the grid icon for the shelf control bar, tinted with the top bar colour in Shelf mode and
 * grey otherwise.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R

@Composable
internal fun ShelfControlBarIcon(viewMode: ShelfViewMode) {
    // Only ShelfViewMode.Shelf selects ShelfPalette.topBar. Every other mode value falls to the
    // fixed grey.
    Icon(
        Icons.Default.GridView,
        contentDescription = stringResource(R.string.view_shelf),
        modifier = Modifier.size(20.dp),
        tint = if (viewMode == ShelfViewMode.Shelf) ShelfPalette.topBar else Color(0xFF999999)
    )
}
