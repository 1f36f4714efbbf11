// Stand-in for a host part that Robolectric lacks: the MediaStore provider (authority "media").
// It indexes the files under Environment.getExternalStorageDirectory() into an in-memory SQLite
// table on each query and runs the caller's projection, selection, arguments and sort order there,
// for MediaStore.Files, MediaStore.Downloads and MediaStore.Images.Media (collections and single
// items by _id); insert creates the file for a new row, openFile opens a row's file.
package com.example.pdfcomics.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${FileColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${FileColumns.DATA} TEXT UNIQUE, ${FileColumns.DISPLAY_NAME} TEXT, " +
                "${FileColumns.TITLE} TEXT, ${FileColumns.RELATIVE_PATH} TEXT, " +
                "${FileColumns.MIME_TYPE} TEXT, ${FileColumns.MEDIA_TYPE} INTEGER, " +
                "${FileColumns.SIZE} INTEGER, ${FileColumns.DATE_MODIFIED} INTEGER, " +
                "${FileColumns.DATE_ADDED} INTEGER, ${FileColumns.IS_PENDING} INTEGER DEFAULT 0, " +
                "${FileColumns.IS_DOWNLOAD} INTEGER DEFAULT 0)",
        )
        return true
    }

    /** The rows a uri stands for: its collection's filter, and the row's _id for an item uri. */
    private class Scope(val filter: String, val id: Long?)

    private fun scope(uri: Uri): Scope {
        val s = uri.pathSegments
        return when {
            s.size in 2..3 && s[1] == "file" -> Scope("1", s.getOrNull(2)?.toLong())
            s.size in 2..3 && s[1] == "downloads" -> Scope("${FileColumns.IS_DOWNLOAD} = 1", s.getOrNull(2)?.toLong())
            s.size in 3..4 && s[1] == "images" && s[2] == "media" ->
                Scope("${FileColumns.MEDIA_TYPE} = ${FileColumns.MEDIA_TYPE_IMAGE}", s.getOrNull(3)?.toLong())
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    private fun where(scope: Scope, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val parts = mutableListOf(scope.filter)
        val all = mutableListOf<String>()
        if (scope.id != null) {
            parts += "${FileColumns._ID} = ?"
            all += scope.id.toString()
        }
        // No IS_PENDING filter is added, so pending rows show up in every query, unlike
        // MediaStore, which hides them unless the caller asks for pending items.
        if (!selection.isNullOrBlank()) {
            parts += "($selection)"
            all += args.orEmpty()
        }
        return parts.joinToString(" AND ") to all.toTypedArray()
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val scope = scope(uri)
        indexFiles()
        val (where, args) = where(scope, selection, selectionArgs)
        return db.query("files", projection, where, args, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? {
        val id = scope(uri).id ?: return null
        db.rawQuery("SELECT ${FileColumns.MIME_TYPE} FROM files WHERE ${FileColumns._ID} = ?", arrayOf(id.toString()))
            .use { c -> return if (c.moveToFirst()) c.getString(0) else null }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val scope = scope(uri)
        require(scope.id == null) { "Invalid URI: $uri" }
        indexFiles()
        val v = ContentValues(values ?: ContentValues())
        val name = requireNotNull(v.getAsString(FileColumns.DISPLAY_NAME)) { "Missing _display_name" }
        // The relative path is used as given, unlike MediaStore, which throws when its top folder
        // is not one allowed for the collection (only DCIM or Pictures for images, for example).
        val relative = v.getAsString(FileColumns.RELATIVE_PATH)?.trim('/')
            ?: if (scope.filter.startsWith(FileColumns.MEDIA_TYPE)) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS
        val dir = File(Environment.getExternalStorageDirectory(), relative).apply { mkdirs() }
        // As MediaStore does, a taken name gets " (1)", " (2)", ... before its extension.
        val base = name.substringBeforeLast('.')
        val ext = name.substring(base.length)
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "$base (${n++})$ext")
        if (!file.createNewFile()) return null
        v.putAll(rowFor(file))
        v.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        val id = db.insert("files", null, v)
        if (id < 0) return null
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(scope(uri), selection, selectionArgs)
        // Only the row changes here: a new display name or relative path does not move the file as
        // MediaStore does, and the next indexFiles brings the row back in line with the file on
        // disk.
        return db.update("files", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(scope(uri), selection, selectionArgs)
        db.query("files", arrayOf(FileColumns.DATA), where, args, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("files", where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = scope(uri).id ?: throw FileNotFoundException("No item at $uri")
        val path = db.rawQuery("SELECT ${FileColumns.DATA} FROM files WHERE ${FileColumns._ID} = ?", arrayOf(id.toString()))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** Brings the table in line with the files on disk: new files get rows, gone files lose them. */
    private fun indexFiles() {
        val root = Environment.getExternalStorageDirectory()
        val seen = mutableSetOf<String>()
        root.walkTopDown()
            // Like MediaStore, apps' private folders are not indexed.
            .onEnter { it != File(root, "Android/data") && it != File(root, "Android/obb") }
            .filter { it.isFile }
            .forEach { file ->
                seen += file.absolutePath
                val row = rowFor(file)
                val updated = db.update("files", row, "${FileColumns.DATA} = ?", arrayOf(file.absolutePath))
                if (updated == 0) {
                    row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000)
                    db.insert("files", null, row)
                }
            }
        val gone = mutableListOf<String>()
        db.query("files", arrayOf(FileColumns.DATA), null, null, null, null, null).use { c ->
            while (c.moveToNext()) if (c.getString(0) !in seen) gone += c.getString(0)
        }
        gone.forEach { db.delete("files", "${FileColumns.DATA} = ?", arrayOf(it)) }
    }

    private fun rowFor(file: File): ContentValues {
        val root = Environment.getExternalStorageDirectory()
        val relative = file.parentFile!!.relativeTo(root).path.let { if (it.isEmpty()) "/" else "$it/" }
        val mime = HostStandIns.mimeTypeOf(file.name)
        return ContentValues().apply {
            put(FileColumns.DATA, file.absolutePath)
            put(FileColumns.DISPLAY_NAME, file.name)
            put(FileColumns.TITLE, file.nameWithoutExtension)
            put(FileColumns.RELATIVE_PATH, relative)
            put(FileColumns.MIME_TYPE, mime)
            put(
                FileColumns.MEDIA_TYPE,
                if (mime.startsWith("image/")) FileColumns.MEDIA_TYPE_IMAGE else if (mime == "application/pdf") FileColumns.MEDIA_TYPE_DOCUMENT else FileColumns.MEDIA_TYPE_NONE,
            )
            put(FileColumns.SIZE, file.length())
            put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(FileColumns.IS_DOWNLOAD, if (relative.startsWith("${Environment.DIRECTORY_DOWNLOADS}/")) 1 else 0)
        }
    }
}
