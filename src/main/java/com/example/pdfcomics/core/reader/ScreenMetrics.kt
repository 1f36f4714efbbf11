package com.example.pdfcomics.core.reader

/**
 * For example, a 1920 px height gives 1248; a 200 px height gives the 180 floor.
 */
data class ScreenMetrics(
    val widthPx: Int,
    val heightPx: Int
) {
    /** Altezza slice consigliata: 65% dell'altezza schermo, minimo 180 px */
    val sliceTargetHeightPx: Int get() = (heightPx * 0.65f).toInt().coerceAtLeast(180)
}
