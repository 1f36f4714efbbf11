/*
 * Pairs a rendered bitmap with its detected panels and, optionally, the slice it shows.
 */
package com.example.pdfcomics.core.reader

import android.graphics.Bitmap
import com.example.pdfcomics.core.image.PanelDetector

data class RenderedPage(
    val bitmap: Bitmap,
    val panels: List<PanelDetector.Panel>,
    val slice: ReadingSlice? = null
)
