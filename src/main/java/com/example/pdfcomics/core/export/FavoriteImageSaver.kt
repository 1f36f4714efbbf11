/*
 * Writes bitmaps as JPEG files into a "favorite" folder, and lists and opens the images found
 * there. Each entry point walks a fixed chain of storage locations and stops at the first that
 * works. Saving tries a user-picked document tree if one is given, otherwise the folder under the
 * external storage root, then MediaStore (Documents, then Pictures) on Q and later, or a plain
 * file write before Q. Listing uses the same sources in the same order and returns the first
 * non-empty one. The object keeps no state, so every call gets its Context passed in.
 */
package com.example.pdfcomics.core.export

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.OutputStream

object FavoriteImageSaver {

    /**
     * Used as the subfolder name under the storage root, as the last segment of the MediaStore
     * relative paths and document IDs, and as the clipboard label.
     */
    private const val FOLDER_NAME = "favorite"

    /**
     * File-based saves fill file, while tree and MediaStore saves fill contentUri instead.
     * displayPath is for showing to the user and may be a relative or folder-labelled path rather
     * than an absolute one.
     */
    data class SavedImage(
        val displayPath: String,
        val file: File?,
        val contentUri: Uri? = null,
    )

    /**
     * lastModified is in milliseconds for every source, so items from different sources sort the
     * same way.
     */
    data class FavoriteItem(
        val name: String,
        val uri: Uri,
        val lastModified: Long,
    )

    fun save(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        customFolderUri: String? = null,
    ): Result<SavedImage> {
        /**
         * This check sits outside runCatching, so a recycled bitmap throws
         * IllegalArgumentException to the caller instead of coming back as a failed Result.
         */
        require(!bitmap.isRecycled) { "位图已回收" }

        /**
         * A ".jpg" extension is added only when neither JPEG extension is present, matched
         * case-insensitively: "page 3" becomes "page 3.jpg", while "a/b.JPEG" becomes "a_b.JPEG"
         * unchanged apart from sanitizing.
         */
        val safeName = sanitizeFileName(fileName).let { name ->
            if (name.endsWith(".jpg", ignoreCase = true) ||
                name.endsWith(".jpeg", ignoreCase = true)
            ) {
                name
            } else {
                "$name.jpg"
            }
        }

        return runCatching {
            // A blank setting counts as no custom folder.
            val treeUri = customFolderUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            when {
                // Once a tree is chosen there is no fallback to other locations, so a failed tree
                // write becomes a failed Result that asks the user to pick the folder again.
                treeUri != null ->
                    saveToDocumentTree(context, bitmap, safeName, treeUri)
                        ?: error("无法写入所选文件夹，请重新选择图片保存目录")
                else ->
                    trySaveToRootFavorite(bitmap, safeName)
                        ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            saveViaMediaStore(context, bitmap, safeName)
                        } else {
                            saveViaLegacyFile(bitmap, safeName)
                        }
            }
        }
    }

    fun favoriteDirectoryHint(): String =
        "${Environment.getExternalStorageDirectory().absolutePath}/$FOLDER_NAME"

    /**
     * Sources are never merged. An empty or unreadable tree falls through to the root folder, and
     * then to MediaStore.
     */
    fun listFavorites(context: Context, customFolderUri: String? = null): List<FavoriteItem> {
        val treeUri = customFolderUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        if (treeUri != null) {
            val fromTree = listFromDocumentTree(context, treeUri)
            if (fromTree.isNotEmpty()) return fromTree
        }
        listFromRootFavorite().let { if (it.isNotEmpty()) return it }
        return listFromMediaStore(context)
    }

    /**
     * The outcomes follow the order in which openFavoritesFolder tries its steps.
     */
    enum class OpenFolderOutcome {
        OpenedFolder,
        OpenedLatestImage,
        CopiedPath,
        Failed,
    }

    /**
     * 默认打开系统 DocumentsUI 到 favorite 文件夹（不选中任何文件）；
     * 失败时打开最新图片；再失败复制路径。
     */
    fun openFavoritesFolder(
        context: Context,
        customFolderUri: String? = null,
    ): OpenFolderOutcome {
        val treeUri = customFolderUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        // If the custom tree cannot be shown, the standard candidate folders are still tried.
        if (treeUri != null && tryStartFolderIntent(context, treeUri)) {
            return OpenFolderOutcome.OpenedFolder
        }

        // These are document IDs on the external storage provider's primary volume. They cover the
        // root folder and the Documents and Pictures paths that the MediaStore saves use.
        val candidates = listOf(
            "primary:$FOLDER_NAME",
            "primary:Documents/$FOLDER_NAME",
            "primary:Pictures/$FOLDER_NAME",
            "primary:${Environment.DIRECTORY_DOCUMENTS}/$FOLDER_NAME",
            "primary:${Environment.DIRECTORY_PICTURES}/$FOLDER_NAME",
        )
        for (docId in candidates) {
            val folderUri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                docId,
            )
            // True only means an activity was started; the folder itself may not exist.
            if (tryStartFolderIntent(context, folderUri)) {
                return OpenFolderOutcome.OpenedFolder
            }
        }

        // The first item is the newest, because each list source returns its items sorted by
        // modification time, newest first.
        val latest = listFavorites(context, customFolderUri).firstOrNull()
        if (latest != null && openFavoriteImage(context, latest.uri)) {
            return OpenFolderOutcome.OpenedLatestImage
        }

        val path = favoriteDirectoryHint()
        // Copying the path to the clipboard is the last resort, and it fails only if the clipboard
        // service is unavailable.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return OpenFolderOutcome.Failed
        clipboard.setPrimaryClip(ClipData.newPlainText(FOLDER_NAME, path))
        return OpenFolderOutcome.CopiedPath
    }

    /**
     * Tries an intent typed as a directory first, then one with only the URI. An intent is started
     * only if it resolves to an activity. An exception while starting it is swallowed, and the
     * next intent is tried.
     */
    private fun tryStartFolderIntent(context: Context, folderUri: Uri): Boolean {
        val viewDir = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val viewData = Intent(Intent.ACTION_VIEW).apply {
            data = folderUri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        for (intent in listOf(viewDir, viewData)) {
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                    return true
                } catch (_: Throwable) {
                }
            }
        }
        return false
    }

    /** 打开系统相册/图片浏览器查看文件 */
    fun openFavoriteImage(context: Context, uri: Uri, displayName: String = ""): Boolean {
        val shareUri = shareableUri(context, uri)
        // Without a display name, the last path segment is used so the MIME type can still be
        // guessed from its extension.
        val name = displayName.ifBlank { uri.lastPathSegment.orEmpty() }
        val mime = mimeForName(name)
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(shareUri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(context.contentResolver, "image", shareUri)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val fromActivity = context is Activity
        // NEW_TASK is added only for non-Activity contexts, which cannot start an activity without
        // it.
        if (!fromActivity) {
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val chooser = Intent.createChooser(viewIntent, null)
        if (!fromActivity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(chooser)
            true
        } catch (_: Throwable) {
            try {
                context.startActivity(viewIntent)
                true
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Matching is case-insensitive: "x.WEBP" gives image/webp. Anything unrecognised, including
     * names without an extension, is reported as image/jpeg.
     */
    private fun mimeForName(name: String): String =
        when {
            name.lowercase().endsWith(".png") -> "image/png"
            name.lowercase().endsWith(".webp") -> "image/webp"
            name.lowercase().endsWith(".gif") -> "image/gif"
            else -> "image/jpeg"
        }

    /**
     * Only the tree's top level is scanned; subfolders are not entered.
     */
    private fun listFromDocumentTree(context: Context, treeUri: Uri): List<FavoriteItem> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        return root.listFiles()
            .filter { it.isFile && isImageName(it.name.orEmpty()) }
            .map { FavoriteItem(it.name.orEmpty(), it.uri, it.lastModified()) }
            .sortedByDescending { it.lastModified }
    }

    private fun listFromRootFavorite(): List<FavoriteItem> {
        val dir = File(Environment.getExternalStorageDirectory(), FOLDER_NAME)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        // listFiles returns null when the folder cannot be read, and that case yields an empty
        // list.
        return dir.listFiles()
            ?.filter { it.isFile && isImageName(it.name) }
            ?.map { FavoriteItem(it.name, Uri.fromFile(it), it.lastModified()) }
            ?.sortedByDescending { it.lastModified }
            ?: emptyList()
    }

    /**
     * Content URIs pass through unchanged. File URIs, and scheme-less absolute paths that name an
     * existing file, are wrapped by FileProvider. Whenever wrapping is not possible, the original
     * URI is returned.
     */
    private fun shareableUri(context: Context, uri: Uri): Uri {
        return when (uri.scheme?.lowercase()) {
            "content" -> uri
            "file" -> uri.path?.let { fileAsContentUri(context, File(it)) } ?: uri
            else -> {
                val path = uri.path ?: uri.toString()
                if (path.startsWith("/")) {
                    val file = File(path)
                    if (file.isFile) fileAsContentUri(context, file) ?: uri else uri
                } else {
                    uri
                }
            }
        }
    }

    private fun fileAsContentUri(context: Context, file: File): Uri? {
        return try {
            // getUriForFile throws when no provider matches this authority or the file lies
            // outside its configured paths, so those cases return null.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Queries every external image, newest first, and keeps only the rows whose relative path ends
     * in the favorite folder. Before Q there is no RELATIVE_PATH column, so the list is empty.
     */
    private fun listFromMediaStore(context: Context): List<FavoriteItem> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val items = mutableListOf<FavoriteItem>()
        val expectedPaths = listOf(
            "${Environment.DIRECTORY_DOCUMENTS}/$FOLDER_NAME",
            "${Environment.DIRECTORY_PICTURES}/$FOLDER_NAME",
        )
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.RELATIVE_PATH,
        )
        context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val modCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            // If the column is absent, the index is -1, the path is empty, and every row is
            // skipped.
            val pathCol = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                val path = if (pathCol >= 0) cursor.getString(pathCol).orEmpty() else ""
                // The trailing slash is trimmed first: "Pictures/favorite/" becomes
                // "Pictures/favorite" and matches, while "DCIM/myfavorite/" does not.
                val matchFavorite =
                    path.trimEnd('/').endsWith("/$FOLDER_NAME", ignoreCase = true) ||
                        expectedPaths.any { path.trimEnd('/').equals(it, ignoreCase = true) }
                if (!matchFavorite) continue
                val id = cursor.getLong(idCol)
                val uri = ContentUris.withAppendedId(collection, id)
                items += FavoriteItem(
                    name = cursor.getString(nameCol).orEmpty(),
                    uri = uri,
                    lastModified = cursor.getLong(modCol) * 1000L,
                )
            }
        }
        return items
    }

    private fun isImageName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".jpg") ||
            lower.endsWith(".jpeg") ||
            lower.endsWith(".png") ||
            lower.endsWith(".webp")
    }

    /**
     * Returns null when the tree cannot be opened, is not writable, or no file can be created in
     * it.
     */
    private fun saveToDocumentTree(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        treeUri: Uri,
    ): SavedImage? {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        if (!root.canWrite()) return null
        // A same-named file is deleted only once the new image is written, and the new file then
        // takes its name. A failed write deletes the new file and keeps the old one.
        val previous = root.findFile(fileName)
        // The first attempt passes the name without its extension, leaving the provider to add one
        // from the MIME type ("p1.jpg" becomes "p1"). The full name is the fallback.
        val doc: DocumentFile = root.createFile(
            "image/jpeg",
            fileName.removeSuffix(".jpg").removeSuffix(".jpeg"),
        ) ?: root.createFile("image/jpeg", fileName) ?: return null
        var written = false
        try {
            context.contentResolver.openOutputStream(doc.uri)?.use { output ->
                writeJpeg(bitmap, output)
            } ?: return null
            written = true
        } finally {
            if (!written) doc.delete()
        }
        // The rename happens only after the old file has actually been deleted, so the two files
        // never compete for the same name.
        if (previous?.delete() == true) doc.renameTo(fileName)
        return SavedImage(
            displayPath = "${root.name ?: "所选文件夹"}/$fileName",
            file = null,
            contentUri = doc.uri,
        )
    }

    /** 优先直接写入外部存储根目录下的 favorite 文件夹，失败时返回 null */
    private fun trySaveToRootFavorite(bitmap: Bitmap, fileName: String): SavedImage? {
        // Any exception, such as missing storage permission, turns into null. The return inside
        // the lambda leaves the whole function.
        val rootDir = File(Environment.getExternalStorageDirectory(), FOLDER_NAME)
        return runCatching {
            if (!rootDir.exists()) {
                if (!rootDir.mkdirs()) return null
            }
            val outFile = File(rootDir, fileName)
            outFile.outputStream().use { output -> writeJpeg(bitmap, output) }
            SavedImage(displayPath = outFile.absolutePath, file = outFile)
        }.getOrNull()
    }

    private fun saveViaLegacyFile(bitmap: Bitmap, fileName: String): SavedImage {
        val rootDir = File(Environment.getExternalStorageDirectory(), FOLDER_NAME)
        // The error thrown here is caught by save's runCatching and becomes a failed Result.
        if (!rootDir.exists() && !rootDir.mkdirs()) {
            error("无法创建目录：${rootDir.absolutePath}")
        }
        val outFile = File(rootDir, fileName)
        outFile.outputStream().use { output -> writeJpeg(bitmap, output) }
        return SavedImage(displayPath = outFile.absolutePath, file = outFile)
    }

    /**
     * Tries the Files collection under Documents first, then the Images collection under Pictures.
     * It throws only when both attempts return null.
     */
    private fun saveViaMediaStore(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
    ): SavedImage {
        val files = MediaStore.Files.getContentUri("external")
        tryInsertMediaStore(
            context = context,
            bitmap = bitmap,
            fileName = fileName,
            collection = files,
            relativePath = "${Environment.DIRECTORY_DOCUMENTS}/$FOLDER_NAME/",
            displayPath = "${Environment.DIRECTORY_DOCUMENTS}/$FOLDER_NAME/$fileName",
        )?.let { return it }

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        tryInsertMediaStore(
            context = context,
            bitmap = bitmap,
            fileName = fileName,
            collection = images,
            relativePath = "${Environment.DIRECTORY_PICTURES}/$FOLDER_NAME/",
            displayPath = "${Environment.DIRECTORY_PICTURES}/$FOLDER_NAME/$fileName",
        )?.let { return it }

        error("无法保存图片，请检查存储权限")
    }

    /**
     * IS_PENDING=1 keeps the row hidden from other apps while the bytes are written, and setting
     * it back to 0 publishes the row. Any failure returns null, which lets the caller try the next
     * collection.
     */
    private fun tryInsertMediaStore(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        collection: Uri,
        relativePath: String,
        displayPath: String,
    ): SavedImage? =
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(collection, values) ?: return null
            // A failed write deletes the pending row, so no hidden empty entry is left behind.
            runCatching {
                resolver.openOutputStream(uri)?.use { output ->
                    writeJpeg(bitmap, output)
                } ?: error("无法打开输出流")
            }.onFailure { resolver.delete(uri, null, null) }.getOrThrow()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            SavedImage(displayPath = displayPath, file = null, contentUri = uri)
        }.getOrNull()

    /**
     * Compresses at JPEG quality 92 and closes the stream itself. When compress returns false, an
     * exception is thrown, so callers treat it as a failed write.
     */
    private fun writeJpeg(bitmap: Bitmap, output: OutputStream) {
        output.use {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) {
                error("图片压缩失败")
            }
        }
    }

    /**
     * Characters that are invalid in file names are replaced with "_": "a:b?.jpg" becomes
     * "a_b_.jpg". A blank result falls back to "comic_page".
     */
    private fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "comic_page" }
}
