package com.example.pdfcomics.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// Room 数据库实体类，对应数据库中的 comics 表
// 存储漫画书籍的基本信息和阅读进度
@Entity(tableName = "comics")
data class ComicEntity(
    @PrimaryKey val path: String,              // 书籍文件路径，作为主键
    val title: String,                         // 书籍标题
    val totalPages: Int,                       // 书籍总页数
    val lastPage: Int,                         // 最后阅读到的页码
    val lastReadAt: Long,                      // 最后阅读时间戳（毫秒）
    val coverCacheKey: String?,                // 封面缓存键
    val folderId: String? = null               // 所属文件夹，null 表示在独立「书」区
)
