package com.example.pdfcomics.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 书库中的文件夹（多本书归入同一文件夹后不再单独平铺） */
@Entity(tableName = "comic_folders")
data class ComicFolderEntity(
    @PrimaryKey val id: String,
    val name: String,
    val sortOrder: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
)
