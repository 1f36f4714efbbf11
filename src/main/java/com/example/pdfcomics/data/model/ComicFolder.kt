package com.example.pdfcomics.data.model

/** 文件夹（书库中的分组容器） */
data class ComicFolder(
    val id: String,
    val name: String,
    val updatedAt: Long,
)
