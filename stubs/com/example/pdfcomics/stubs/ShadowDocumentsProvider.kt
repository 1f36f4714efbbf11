// Part of the documents-provider stand-in (ExternalStorageDocumentsStandIn): on a device a query
// reaches a DocumentsProvider through its binder transport, in the Bundle form; Robolectric's
// ContentResolver calls the provider's five-argument query directly, which DocumentsProvider
// refuses ("Pre-Android-O query format not supported"). This shadow, registered with `shadows=` in
// robolectric.properties, passes that call on in the Bundle form, as the transport would.
package com.example.pdfcomics.stubs

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @field:RealObject
    private lateinit var realProvider: DocumentsProvider

    @Implementation
    fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = realProvider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
