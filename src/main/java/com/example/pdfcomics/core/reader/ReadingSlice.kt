package com.example.pdfcomics.core.reader

/**
 * Un frame da mostrare nel screen di lettura.
 * Può essere:
 * - una pagina PDF intera
 * - una porzione di una pagina (slice)
 */
data class ReadingSlice(
    val pdfPageIndex: Int,
    val topFraction: Float,
    val bottomFraction: Float,
    val leftFraction: Float = 0f,
    val rightFraction: Float = 1f,
    val globalIndex: Int = 0
) {
    /**
     * Uses <= and >=, so out-of-range fractions still count as a full page.
     */
    val isFullPage: Boolean get() =
        topFraction <= 0f && bottomFraction >= 1f && leftFraction <= 0f && rightFraction >= 1f

    companion object {
        /**
         * Covers the whole page: fractions 0..1 on both axes.
         */
        fun fullPage(pdfPageIndex: Int, globalIndex: Int = 0): ReadingSlice =
            ReadingSlice(
                pdfPageIndex = pdfPageIndex,
                topFraction = 0f,
                bottomFraction = 1f,
                leftFraction = 0f,
                rightFraction = 1f,
                globalIndex = globalIndex
            )
    }
}
