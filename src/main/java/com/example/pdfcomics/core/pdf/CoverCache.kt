/*
 * Caches a book cover as a JPEG in cacheDir/covers, named by the hash of the book path.
 * ensureCover opens the PDF through PdfDocumentService, renders page 0 at 480 px wide, passes it
 * through WhiteBorderTrimmer with 248 and writes it; later calls reuse any non-empty file.
 */
package com.example.pdfcomics.core.pdf

import android.content.Context
import android.graphics.Bitmap
import com.example.pdfcomics.core.image.WhiteBorderTrimmer
import java.io.File
import java.io.FileOutputStream

/**
 * 书籍封面缓存：把第一页渲染结果去白边后以 JPEG 存到 cacheDir 下的 covers 目录。
 */
object CoverCache {
    fun getCoverFile(context: Context, bookPath: String): File {
        // mkdirs runs on each lookup, so callers can write straight to the returned file.
        val dir = File(context.cacheDir, "covers").apply { mkdirs() }
        val name = bookPath.hashCode().toString() + ".jpg"
        return File(dir, name)
    }

    fun deleteCover(context: Context, bookPath: String) {
        getCoverFile(context, bookPath).delete()
    }

    /**
     * 保证封面存在。已存在则直接返回；否则渲染第一页、去白边、JPEG 落盘。
     */
    fun ensureCover(context: Context, pdfFile: File): File {
        val out = getCoverFile(context, pdfFile.absolutePath)
        // A zero-length file counts as missing and is rendered again.
        if (out.exists() && out.length() > 0) return out
        val doc = PdfDocumentService.open(pdfFile)
        try {
            // With no pages the returned file is not created.
            if (doc.pageCount == 0) return out
            val raw = doc.renderPage(0, targetWidth = 480)
            val trimmed = WhiteBorderTrimmer.trim(raw, 248)
            saveJpeg(trimmed, out)
            if (!trimmed.isRecycled) trimmed.recycle()
        } finally {
            doc.close()
        }
        return out
    }

    private fun saveJpeg(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
        }
    }
}
