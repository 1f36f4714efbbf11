/*
 * Renames a comic's PDF on disk and moves its database record, cover cache and zoom setting to the
 * new path, returning the refreshed model. If the file rename fails, only the stored title changes
 * and the record keeps its old path.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun ComicRepository.renameBook(oldPath: String, newTitle: String): ComicBook = withContext(Dispatchers.IO) {
    // Illegal filename characters become underscores, so " a/b? " becomes "a_b_".
    val safeTitle = newTitle
        .trim()
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .trim()
    require(safeTitle.isNotBlank()) { "名称不能为空" }

    val oldEntity = comicDao.findByPath(oldPath) ?: error("漫画不存在")
    val oldFile = File(oldPath)
    val parent = oldFile.parentFile ?: error("无法定位文件目录")
    val newFile = File(parent, "$safeTitle.pdf")

    // Renaming onto the book's own file is allowed, but any other existing file with that name is
    // refused.
    if (newFile.exists() && newFile.absoluteFile != oldFile.absoluteFile) {
        error("已存在同名文件")
    }

    if (oldFile.exists() && oldFile.absolutePath != newFile.absolutePath) {
        val ok = oldFile.renameTo(newFile)
        if (!ok) {
            val updated = oldEntity.copy(title = safeTitle)
            comicDao.upsert(updated)
            return@withContext withFileTitle(toModel(updated))
        }
    }

    // 路径变更：删除旧路径记录，写入新路径记录
    comicDao.delete(oldPath)
    CoverCache.deleteCover(appContext, oldPath)
    val newPath = newFile.absolutePath
    val newEntity = oldEntity.copy(
        path = newPath,
        title = safeTitle,
        coverCacheKey = "cover_${newFile.absolutePath.hashCode()}"
    )
    comicDao.upsert(newEntity)
    // Zoom and cover updates are best-effort, and a failure in either leaves the rename in place.
    runCatching { readerPreferences.renameBookZoom(oldPath, newPath) }
    runCatching { CoverCache.ensureCover(appContext, newFile) }
    withFileTitle(toModel(newEntity))
}
