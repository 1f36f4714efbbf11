/*
 * Walks local folder trees and returns the absolute paths of PDF files that pass a size and name
 * filter. A linked set removes paths reached from overlapping roots and keeps first-seen order.
 */
package com.example.pdfcomics.core.scan

import java.io.File
import java.util.Locale

object LocalComicScanner {

    private val SUPPORTED_EXTENSIONS = setOf("pdf", "cbz", "cbr", "zip")

    fun scan(roots: List<File>, maxDepth: Int = 4): List<String> {
        val results = linkedSetOf<String>()
        // Roots that are missing or not directories are ignored.
        roots.filter { it.exists() && it.isDirectory }.forEach { root ->
            walk(root, depth = 0, maxDepth = maxDepth, results = results)
        }
        return results.toList()
    }

    private fun walk(dir: File, depth: Int, maxDepth: Int, results: MutableSet<String>) {
        if (depth > maxDepth) return
        // listFiles returns null for an unreadable folder, which is then skipped.
        val children = dir.listFiles() ?: return
        for (child in children) {
            when {
                child.isDirectory -> {
                    if (child.name.startsWith(".")) continue
                    walk(child, depth + 1, maxDepth, results)
                }

                else -> {
                    val ext = child.extension.lowercase(Locale.ROOT)
                    if (ext !in SUPPORTED_EXTENSIONS) continue
                    if (looksLikeComic(child)) {
                        // cbz, cbr and zip files pass the extension check but are not added here.
                        if (ext == "pdf") {
                            results.add(child.absolutePath)
                        }
                    }
                }
            }
        }
    }

    private fun looksLikeComic(file: File): Boolean {
        val size = file.length()
        // A 5000-byte file is rejected; a 0-byte one passes this check.
        if (size in 1..8191) return false
        val lower = file.name.lowercase(Locale.ROOT)
        if (lower.contains("paper") || lower.contains("invoice")) return false
        return true
    }
}
