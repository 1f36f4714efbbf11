// Stand-in for a host part that Robolectric lacks: the external-storage documents provider
// (authority "com.android.externalstorage.documents"), which stands behind the document trees the
// system folder picker hands out. It serves the files under Environment.getExternalStorageDirectory()
// with the platform's document ids ("primary:" for the root, "primary:Download/x.pdf" below it):
// roots, a document, a folder's children, open for read and write, create, rename, delete, child checks.
package com.example.pdfcomics.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageDocumentsStandIn : DocumentsProvider() {

    override fun onCreate(): Boolean = true

    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun fileFor(documentId: String): File {
        val rootId = documentId.substringBefore(':')
        if (rootId != ROOT_ID || ':' !in documentId) throw FileNotFoundException("No root for $rootId")
        return File(root, documentId.substringAfter(':'))
    }

    private fun existingFileFor(documentId: String): File =
        fileFor(documentId).also { if (!it.exists()) throw FileNotFoundException("Missing file for $documentId at $it") }

    private fun documentIdFor(file: File): String = "$ROOT_ID:" + file.relativeTo(root).path

    override fun queryRoots(projection: Array<String>?): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        result.newRow()
            .add(Root.COLUMN_ROOT_ID, ROOT_ID)
            .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_LOCAL_ONLY or Root.FLAG_SUPPORTS_IS_CHILD)
            .add(Root.COLUMN_TITLE, "Internal storage")
            .add(Root.COLUMN_DOCUMENT_ID, "$ROOT_ID:")
            .add(Root.COLUMN_AVAILABLE_BYTES, root.freeSpace)
        return result
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        addRow(result, documentId, existingFileFor(documentId))
        return result
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        existingFileFor(parentDocumentId).listFiles()?.forEach { addRow(result, documentIdFor(it), it) }
        return result
    }

    private fun addRow(result: MatrixCursor, documentId: String, file: File) {
        val flags = when {
            !file.canWrite() -> 0
            // FLAG_SUPPORTS_MOVE is never set here, and folders get no FLAG_SUPPORTS_RENAME,
            // whereas the platform's file-system provider sets both on any writable document.
            file.isDirectory -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
            else -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
        }
        result.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else HostStandIns.mimeTypeOf(file.name))
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_FLAGS, flags)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = existingFileFor(parentDocumentId)
        // As the platform does: a file name gets the extension of its type when it lacks it, and a
        // taken name gets " (1)", " (2)", ... before the extension.
        val isDir = mimeType == Document.MIME_TYPE_DIR
        val typeExt = HostStandIns.extensionOf(mimeType)
        val name = if (isDir || typeExt == null || HostStandIns.mimeTypeOf(displayName) == mimeType) displayName else "$displayName.$typeExt"
        val base = if (isDir) name else name.substringBeforeLast('.')
        val ext = name.substring(base.length)
        var file = File(parent, name)
        var n = 1
        while (file.exists()) file = File(parent, "$base (${n++})$ext")
        val made = if (isDir) file.mkdir() else file.createNewFile()
        check(made) { "Failed to touch $file" }
        return documentIdFor(file)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val file = existingFileFor(documentId)
        val target = File(file.parentFile, displayName)
        check(!target.exists() && file.renameTo(target)) { "Failed to rename $file to $displayName" }
        return documentIdFor(target)
    }

    override fun deleteDocument(documentId: String) {
        val file = existingFileFor(documentId)
        check(file.deleteRecursively()) { "Failed to delete $file" }
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = fileFor(parentDocumentId).canonicalPath
        val child = fileFor(documentId).canonicalPath
        return child == parent || child.startsWith("$parent/")
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val ROOT_ID = "primary"

        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES,
        )
        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
        )
    }
}
