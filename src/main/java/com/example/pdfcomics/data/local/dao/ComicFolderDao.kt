/*
 * Room reads and writes comic_folders rows: an ordered live stream of all folders, lookup by id,
 * insert-or-replace, and delete by id.
 */
package com.example.pdfcomics.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pdfcomics.data.local.entity.ComicFolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ComicFolderDao {
    /**
     * Lower sortOrder comes first, and ties show the most recently updated folder first.
     */
    @Query("SELECT * FROM comic_folders ORDER BY sortOrder ASC, updatedAt DESC")
    fun observeAll(): Flow<List<ComicFolderEntity>>

    @Query("SELECT * FROM comic_folders WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): ComicFolderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(folder: ComicFolderEntity)

    /**
     * Books that reference this id keep their folderId until ComicDao.clearMissingFolders sets it
     * back to null.
     */
    @Query("DELETE FROM comic_folders WHERE id = :id")
    suspend fun delete(id: String)
}
