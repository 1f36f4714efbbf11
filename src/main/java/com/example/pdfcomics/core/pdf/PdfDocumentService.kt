/*
 * Opens a PDF read-only and returns a PdfDocumentHandle that owns both the descriptor and the
 * renderer; if the PdfRenderer constructor fails, the descriptor is closed and the exception
 * rethrown.
 */
package com.example.pdfcomics.core.pdf

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * 对 Android 自带 [PdfRenderer] 的薄封装。
 * 调用方负责关闭返回的 [PdfDocumentHandle]。
 */
object PdfDocumentService {

    fun open(file: File): PdfDocumentHandle {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = runCatching { PdfRenderer(descriptor) }.onFailure { descriptor.close() }.getOrThrow()
        return PdfDocumentHandle(descriptor, renderer)
    }
}
