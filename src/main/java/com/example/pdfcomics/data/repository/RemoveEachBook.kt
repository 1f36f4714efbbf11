/*
 * Removes each listed book once and keeps going past failures.
 */
package com.example.pdfcomics.data.repository

internal suspend fun ComicRepository.removeBooks(paths: List<String>) {
    paths.distinct().forEach { path ->
        runCatching { removeBook(path) }
    }
}
