/*
 * Fixed colors for the bookshelf screen, each given as an opaque ARGB value with alpha 0xFF in the
 * top byte.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.ui.graphics.Color

object ShelfPalette {
    val topBar = Color(0xFF5B4B8C)
    val woodBack = Color(0xFFE8D5B8)
    val woodBackDeep = Color(0xFFD9C3A0)
    /**
     * The plank shades run from light to dark, and plankEdge is darker than all three.
     */
    val plankHi = Color(0xFFE0B87A)
    val plankMid = Color(0xFFC99655)
    val plankLo = Color(0xFF9A6B38)
    val plankEdge = Color(0xFF6F4A28)
    val title = Color(0xFF3A2A1A)
    val titleMuted = Color(0xFF6B5640)
    val progress = Color(0xFF66BB6A)
    val accent = Color(0xFFFF9800)
    val dropHighlight = Color(0xFFFFB74D)
}
