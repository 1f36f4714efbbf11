/*
 * Supplies the list-view toggle icon for the shelf control bar as a composable lambda, so a caller
 * can pass it straight into an icon slot.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R

@Composable
internal fun shelfControlBarViewListIcon(viewMode: ShelfViewMode): @Composable () -> Unit =
    @Composable {
        // Uses the top bar colour only while List mode is active; any other view mode draws the
        // icon in a fixed grey.
        Icon(
            Icons.AutoMirrored.Filled.ViewList,
            stringResource(R.string.view_list),
            Modifier.size(20.dp),
            tint = if (viewMode == ShelfViewMode.List) ShelfPalette.topBar else Color(0xFF999999),
        )
    }
