/*
 * Holds one comic's path, read progress and cover key, and derives the title to display.
 */
package com.example.pdfcomics.data.model

import java.io.File

// 漫画书籍数据类，表示应用中的一本漫画书
data class ComicBook(
    val path: String,           // 书籍文件的完整路径
    val title: String,          // 书籍标题
    val totalPages: Int,        // 书籍总页数
    val lastPage: Int,          // 最后阅读到的页码
    val lastReadAt: Long,       // 最后阅读时间戳（毫秒）
    val coverCacheKey: String?, // 封面缓存键，用于缓存封面图片
) {
    /**
     * If the title is blank, the file name is used instead, so a blank title with path /a/One.pdf
     * shows "One".
     */
    val displayTitle: String
        // 获取用于展示的标题
        // 如果标题为空白，则使用文件名（不带扩展名）
        get() = title.trim().ifBlank { File(path).nameWithoutExtension.trim() }
}
