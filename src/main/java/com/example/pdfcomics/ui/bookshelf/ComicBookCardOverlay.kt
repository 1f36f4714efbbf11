/*
 * Draws the layers over a bookshelf card in order: the cover image, then a selection checkbox only
 * in selection mode, then a thin progress bar along the bottom edge.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun BoxScope.ComicBookCardOverlay(
    selectionMode: Boolean,
    isSelected: Boolean,
    progress: Float,
    coverFile: MutableState<File>,
    coverLoading: MutableState<Boolean>,
) {
    // Both states are read here, so that a new cover file or a change in loading state recomposes
    // the overlay.
    val coverFileRead = coverFile.value
    val coverLoadingRead = coverLoading.value

    CoverImage(
        coverFileRead,
        coverLoadingRead,
    )

    if (selectionMode) {
        SelectionCheckboxOverlay(isSelected)
    }
    // Zero progress draws no bar, and a value such as 0.4 fills 40% of the card width.
    if (progress > 0f) {
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .align(Alignment.BottomCenter),
            color = ShelfPalette.progress,
            trackColor = Color.Black.copy(alpha = 0.2f),
        )
    }
}
