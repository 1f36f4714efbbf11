/*
 * Copies a picked document into the app's private imports directory, then hands that local copy to
 * importPdf, so the stored book points at a file path rather than the content URI.
 */
package com.example.pdfcomics.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.pdfcomics.data.model.ComicBook
import java.io.File

internal suspend fun ComicRepository.importFromUri(context: Context, uri: Uri, shelfId: String? = null): ComicBook {
        // A failure to persist the read grant is swallowed, because the content is copied right
        // away below.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        val importDir = File(context.filesDir, "imports")
        importDir.mkdirs()
        val displayName = resolvePdfFileName(context, uri)
        val target = uniqueImportFile(importDir, displayName)
        // If the resolver returns a null stream, error() throws IllegalStateException before
        // importPdf runs.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: error("无法读取文件")
        // A copy that does not import is deleted, so a later scan does not copy it again.
        return runCatching { importPdf(target.absolutePath, shelfId) }.onFailure { target.delete() }.getOrThrow()
    }
