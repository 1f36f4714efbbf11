/*
 * Walks a storage-access document tree to collect PDF files as ScannedPdf records. Results are
 * keyed by URI string in a linked map, so a document reached twice is kept once, in first-seen
 * order. displayName separately builds a label for the chosen tree.
 */
package com.example.pdfcomics.core.scan

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

object DocumentTreePdfScanner {

    private const val MAX_DEPTH = 4

    fun scan(context: Context, treeUri: Uri): List<ScannedPdf> {
        // An unreadable tree or one that is not a directory yields an empty list.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        if (!root.isDirectory) return emptyList()

        val results = linkedMapOf<String, ScannedPdf>()
        walk(root, depth = 0, results = results)
        return results.values.toList()
    }

    fun displayName(context: Context, treeUri: Uri): String {
        val doc = DocumentFile.fromTreeUri(context, treeUri)
        // Falls back from the document name to the last path segment after its final colon, e.g.
        // "primary:Comics" gives "Comics", then to the whole URI.
        return doc?.name?.takeIf { it.isNotBlank() }
            ?: treeUri.lastPathSegment?.substringAfterLast(':')
            ?: treeUri.toString()
    }

    private fun walk(
        dir: DocumentFile,
        depth: Int,
        results: MutableMap<String, ScannedPdf>
    ) {
        // The root is depth 0, so folders down to depth 4 are listed, five levels in all.
        if (depth > MAX_DEPTH) return
        val children = dir.listFiles()
        for (child in children) {
            when {
                child.isDirectory -> {
                    val name = child.name.orEmpty()
                    // Folders whose names start with a dot are skipped along with everything under
                    // them.
                    if (name.startsWith(".")) continue
                    walk(child, depth + 1, results)
                }
                child.isFile -> {
                    val name = child.name.orEmpty()
                    val lower = name.lowercase(Locale.ROOT)
                    if (!lower.endsWith(".pdf")) continue
                    val size = child.length()
                    // Files of 1 to 8191 bytes are skipped; a reported length of 0 is kept.
                    if (size in 1..8191) continue
                    // Names containing either word are excluded from the results.
                    if (lower.contains("paper") || lower.contains("invoice")) continue
                    val uri = child.uri
                    results[uri.toString()] = ScannedPdf(
                        null,
                        uri,
                        name,
                        size
                    )
                }
            }
        }
    }
}
