/*
 * Finds PDF documents in shared storage through MediaStore. Both scan and search go through
 * queryPdfs, which queries the general Files collection and, on Android 10 and later, the
 * Downloads collection, feeding both into one map. queryCollection narrows rows in SQL by MIME
 * type or .pdf name, then checks each row again in code. It drops small files and names containing
 * "paper" or "invoice", and stores a ScannedPdf keyed by its readable file path or, failing that,
 * its content URI.
 */
package com.example.pdfcomics.core.scan

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.util.Locale

object MediaStorePdfScanner {

    /**
     * Files from 1 to 8191 bytes are skipped; a size of 0 is treated as unknown and kept.
     */
    private const val MIN_SIZE_BYTES = 8 * 1024L

    /**
     * Scans MediaStore [MediaStore.Files] and, on API 29+, [MediaStore.Downloads] for PDF files.
     */
    fun scan(context: Context): List<ScannedPdf> = queryPdfs(context, nameQuery = null)

    /**
     * Same as [scan] but adds a SQL LIKE filter on DISPLAY_NAME.
     */
    fun search(
        context: Context,
        query: String
    ): List<ScannedPdf> {
        val q = query.trim()
        // A blank query gives no results rather than falling back to a full scan.
        if (q.isEmpty()) return emptyList()
        return queryPdfs(context, nameQuery = q)
    }

    private fun queryPdfs(
        context: Context,
        nameQuery: String?
    ): List<ScannedPdf> {
        // Insertion-ordered, so a key seen again keeps its first position but takes the later
        // collection's entry.
        val results = linkedMapOf<String, ScannedPdf>()

        queryCollection(
            context = context,
            collection = MediaStore.Files.getContentUri("external"),
            nameQuery = nameQuery,
            results = results
        )

        // The Downloads collection exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryCollection(
                context = context,
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                nameQuery = nameQuery,
                results = results
            )
        }

        return results.values.toList()
    }

    private fun queryCollection(
        context: Context,
        collection: Uri,
        nameQuery: String?,
        results: MutableMap<String, ScannedPdf>
    ) {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA
        )

        val selection: String
        val args: Array<String>

        // The user text is bound as an argument inside %…%, so it matches anywhere in
        // DISPLAY_NAME.
        if (!nameQuery.isNullOrBlank()) {
            selection = "(${MediaStore.MediaColumns.MIME_TYPE} = ? OR " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? OR " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?) AND " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
            args = arrayOf("application/pdf", "%.pdf", "%.PDF", "%$nameQuery%")
        } else {
            selection = "(${MediaStore.MediaColumns.MIME_TYPE} = ? OR " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? OR " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?)"
            args = arrayOf("application/pdf", "%.pdf", "%.PDF")
        }

        // Any exception from the query, or a null cursor, skips this collection without failing
        // the whole scan.
        val cursor = runCatching {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                args,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
            )
        }.getOrNull() ?: return

        cursor.use { c ->
            val idCol = c.getColumnIndex(MediaStore.MediaColumns._ID)
            // Without an _ID column no content URI can be built, so no row of this collection is
            // usable.
            if (idCol < 0) return

            val nameCol = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val typeCol = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val dataCol = c.getColumnIndex(MediaStore.MediaColumns.DATA)

            while (c.moveToNext()) {
                val name = if (nameCol >= 0) c.getString(nameCol).orEmpty() else ""
                val mime = if (typeCol >= 0) c.getString(typeCol).orEmpty() else ""
                val lower = name.lowercase(Locale.ROOT)

                // A row is kept if its MIME type is PDF in any case, or its name ends in .pdf in
                // any case.
                if (!mime.equals("application/pdf", ignoreCase = true) &&
                    !lower.endsWith(".pdf")
                ) {
                    continue
                }

                val size = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                // For example, a 5000-byte file is skipped, while a row reporting 0 bytes is kept.
                if (size in 1 until MIN_SIZE_BYTES) continue
                if ("paper" in lower || "invoice" in lower) continue
                // Repeats the name filter in code, ignoring case, on top of the SQL LIKE.
                if (!nameQuery.isNullOrBlank() &&
                    !lower.contains(nameQuery.lowercase(Locale.ROOT))
                ) continue

                val id = c.getLong(idCol)
                val contentUri = ContentUris.withAppendedId(collection, id)
                val absPath = if (dataCol >= 0) c.getString(dataCol) else null
                // The DATA path is used only if the file exists and can be read now; otherwise the
                // entry relies on its URI alone.
                val isReadablePath = absPath != null &&
                    File(absPath).exists() &&
                    File(absPath).canRead()
                // Keying on the readable path lets the same file found through both collections be
                // stored once. A blank name becomes "comic_<id>.pdf".
                val dedupeKey = if (isReadablePath) absPath else contentUri.toString()
                results[dedupeKey] = ScannedPdf(
                    path = if (isReadablePath) absPath else null,
                    uri = contentUri,
                    displayName = name.ifBlank { "comic_$id.pdf" },
                    size = size
                )
            }
        }
    }
}
