package com.example.pdfcomics.data.repository

import com.example.pdfcomics.core.pdf.CoverCache
import java.io.File

internal suspend fun ComicRepository.removeBook(path: String) {
    val file = File(path)
    comicDao.delete(path)
    CoverCache.deleteCover(appContext, path)
    runCatching { readerPreferences.removeBookZoom(path) }

    // Only files copied into the app's import directory are deleted from disk.
    val importDir = File(appContext.filesDir, "imports").canonicalFile
    // Canonical paths resolve '..' and symlinks; the trailing separator stops a sibling like
    // 'importsX' from matching.
    if (file.exists() && file.canonicalFile.path.startsWith(importDir.path + File.separator)) {
        file.delete()
    }
}
