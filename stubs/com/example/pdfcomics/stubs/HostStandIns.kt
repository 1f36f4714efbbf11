// Registers the stand-ins for the host parts that Robolectric lacks (see the other files in this
// folder), as the device would have them: the MediaStore provider and the external-storage
// documents provider. The PDF renderer stand-in is a shadow, registered in robolectric.properties.
// Also gives the uris the system pickers would hand back for a file or folder on external storage.
package com.example.pdfcomics.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

object HostStandIns {

    /** Registers both providers; call once per test, before the app queries them. */
    fun install() {
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(
            ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                exported = true
            },
        )
        Robolectric.buildContentProvider(ExternalStorageDocumentsStandIn::class.java).create(
            ProviderInfo().apply {
                authority = ExternalStorageDocumentsStandIn.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
    }

    /** The document id of a file or folder under external storage, e.g. "primary:Download/x.pdf". */
    fun documentIdOf(file: File): String =
        ExternalStorageDocumentsStandIn.ROOT_ID + ":" + file.relativeTo(Environment.getExternalStorageDirectory()).path

    /** The tree uri the folder picker (OpenDocumentTree) hands back for [dir]. */
    fun treeUriOf(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, documentIdOf(dir))

    /** The document uri the file picker (OpenDocument) hands back for [file]. */
    fun documentUriOf(file: File): Uri = DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, documentIdOf(file))

    private val types = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "gif" to "image/gif",
        "txt" to "text/plain",
        "zip" to "application/zip",
    )

    /** The type the platform gives a file name by its extension (the few kinds the app meets). */
    fun mimeTypeOf(name: String): String =
        types[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /** The extension the platform adds for a type, or null when it has none. */
    fun extensionOf(mimeType: String): String? = types.entries.firstOrNull { it.value == mimeType }?.key
}
