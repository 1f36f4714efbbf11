/*
 * Saves a read-only copy of a page bitmap to the folder set in reader settings, then recycles the
 * copy even if saving fails.
 */
package com.example.pdfcomics.ui.reader

import android.graphics.Bitmap
import com.example.pdfcomics.core.export.FavoriteImageSaver

internal fun saveCopyOfPage(model: ReaderViewModel, bitmap: Bitmap, fileName: String): Result<FavoriteImageSaver.SavedImage> {
    // Falls back to ARGB_8888 when the bitmap has no config.
    val outBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
    return try {
        FavoriteImageSaver.save(
            model.getApplication(),
            outBitmap,
            fileName,
            model.readerSettings.value.imageSaveFolderUri
        )
    } finally {
        // Only a distinct copy is recycled, so the caller's bitmap stays usable.
        if (outBitmap !== bitmap && !outBitmap.isRecycled) {
            outBitmap.recycle()
        }
    }
}
