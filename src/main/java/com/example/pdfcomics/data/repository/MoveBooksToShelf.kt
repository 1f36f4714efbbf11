/*
 * Assigns book paths to a shelf, or clears their shelf when shelfId is null or blank, after
 * dropping duplicate and blank paths.
 */
package com.example.pdfcomics.data.repository

internal suspend fun ComicRepository.moveBooksToShelf(paths: List<String>, shelfId: String?) {
        val uniquePaths = paths.distinct().filter { it.isNotBlank() }
        if (uniquePaths.isEmpty()) return
        if (shelfId.isNullOrBlank()) {
            uniquePaths.forEach { path ->
                comicDao.setFolder(path, null)
            }
            return
        }
        // An unknown shelf throws before any row changes.
        checkNotNull(comicFolderDao.findById(shelfId)) { "书架不存在" }
        // Batches of 80 bound each setFolderForPaths call.
        uniquePaths.chunked(80).forEach { chunk ->
            comicDao.setFolderForPaths(chunk, shelfId)
        }
        touchFolder(shelfId)
    }
