/*
 * Builds a new bookshelf row with a random UUID id and a trimmed, truncated name, upserts it
 * through the folder DAO, and returns it as a model.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicFolderEntity
import com.example.pdfcomics.data.model.ComicFolder
import java.util.UUID

internal suspend fun ComicRepository.createBookshelf(name: String): ComicFolder {
        // Input that is empty or only whitespace falls back to the fixed default shelf name.
        val normalized = name.trim().ifBlank { "新书架" }
        // One timestamp keeps sortOrder and updatedAt equal for a new shelf.
        val now = System.currentTimeMillis()
        val entity = ComicFolderEntity(
            id = UUID.randomUUID().toString(),
            name = truncateFolderName(normalized),
            sortOrder = now,
            updatedAt = now
        )
        comicFolderDao.upsert(entity)
        return entity.toModel()
    }
