/*
 * Checks a local PDF and reads its page count, then upserts a comic row keyed by absolute path.
 * Reading progress and shelf are kept from any existing row for the same path, and a cover is
 * generated last on a best-effort basis.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.core.pdf.CoverCache
import com.example.pdfcomics.core.pdf.PdfDocumentService
import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import java.io.File

internal suspend fun ComicRepository.importPdf(path: String, shelfId: String? = null): ComicBook {
        val file = File(path)
        require(file.exists() && file.extension.equals("pdf", ignoreCase = true)) { "不是有效的 PDF 文件" }
        val pageCount = PdfDocumentService.open(file).use { it.pageCount }
        val existing = comicDao.findByPath(file.absolutePath)
        // A blank shelfId counts as none, so re-importing without a shelf leaves the book on its
        // current shelf.
        val effectiveShelfId = shelfId
            ?.takeIf { it.isNotBlank() }
            ?: existing?.folderId
        val entity = ComicEntity(
            path = file.absolutePath,
            title = fileTitle(file),
            totalPages = pageCount,
            lastPage = existing?.lastPage ?: 0,
            lastReadAt = existing?.lastReadAt ?: System.currentTimeMillis(),
            coverCacheKey = "cover_${file.absolutePath.hashCode()}",
            folderId = effectiveShelfId
        )
        comicDao.upsert(entity)
        // A failure while making the cover is ignored, because the row is already stored.
        runCatching { CoverCache.ensureCover(appContext, file) }
        return entity.toModel()
    }
