/*
 * One PDF that was found: its optional readable path, content URI, name and byte size.
 */
package com.example.pdfcomics.core.scan

import android.net.Uri

data class ScannedPdf(
    val path: String?,
    val uri: Uri?,
    val displayName: String,
    val size: Long
)
