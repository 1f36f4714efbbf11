/*
 * Holds ready-made icon lambdas for reader composables: a white close icon for the page scrubber
 * overlay and a back arrow for the reader screen.
 */
package com.example.pdfcomics.ui.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.pdfcomics.R

internal object PageScrubberOverlayContent {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.scrubber_close),
        tint = Color.White)
  }
}

internal object ReaderScreenContent {
  /**
   * The auto-mirrored arrow flips to point right in right-to-left layouts, and its content
   * description is a fixed string rather than a resource.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回")
  }
}
