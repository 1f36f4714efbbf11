/*
 * Pairs two counts, found and added, as one immutable value.
 */
package com.example.pdfcomics.data.repository

data class ScanResult(
    val found: Int,
    val added: Int
)
