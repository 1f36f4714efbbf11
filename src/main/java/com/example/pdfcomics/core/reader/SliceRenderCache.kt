/*
 * An LRU cache of rendered pages that recycles the bitmaps of entries it drops, except the one
 * currently pinned. A key is a book path, slice index, target width and a settings hash, so a
 * change to any of them misses the cache. All public methods are synchronized on the instance, and
 * the pinned bitmap is checked at recycle time, so it must be set before an eviction or clear to
 * be spared.
 */
package com.example.pdfcomics.core.reader

import android.graphics.Bitmap
import com.example.pdfcomics.data.settings.ReaderSettings

class SliceRenderCache(private val maxEntries: Int = 16) {

    data class Key(
        val bookPath: String,
        val sliceIndex: Int,
        val targetWidth: Int,
        val settingsSignature: Int
    )

    @Volatile
    private var pinnedBitmap: Bitmap? = null

    /**
     * Access order (true) makes each get move its key to the end, so eviction drops the least
     * recently used entry.
     */
    private val map = object : LinkedHashMap<Key, RenderedPage>(maxEntries, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Key, RenderedPage>?
        ): Boolean {
            // With the default of 16, the 17th distinct put evicts the eldest entry.
            if (size <= maxEntries) return false
            eldest!!.value.recycleBitmap()
            return true
        }
    }

    @Synchronized
    fun get(key: Key): RenderedPage? = map[key]

    @Synchronized
    fun put(key: Key, page: RenderedPage) {
        val existing = map[key]
        // Replacing a key recycles the old bitmap unless the new page reuses the same instance or
        // the old one is pinned.
        if (existing != null && existing.bitmap !== page.bitmap) {
            existing.recycleBitmap()
        }
        map[key] = page
    }

    @Synchronized
    fun setPinnedBitmap(bitmap: Bitmap?) {
        pinnedBitmap = bitmap
    }

    @Synchronized
    fun removeForBook(bookPath: String, keepBitmap: Bitmap? = null) {
        val toRemove = map.keys.filter { it.bookPath == bookPath }
        toRemove.forEach { key ->
            val page = map.remove(key) ?: return@forEach
            // A caller can pass the bitmap it is still showing, so that page leaves the cache
            // without being recycled.
            if (keepBitmap == null || page.bitmap !== keepBitmap) {
                page.recycleBitmap()
            }
        }
    }

    @Synchronized
    fun containsBitmap(bitmap: Bitmap): Boolean =
        map.values.any { it.bitmap === bitmap }

    @Synchronized
    fun clear() {
        map.values.forEach { it.recycleBitmap() }
        map.clear()
    }

    private fun RenderedPage.recycleBitmap() {
        // The isRecycled check keeps a bitmap shared by two entries from being recycled twice.
        if (bitmap !== pinnedBitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    companion object {
        /**
         * Folds four settings hashes with multiplier 31, so renders made under other enhancement
         * settings get a different signature, barring hash collisions.
         */
        fun settingsSignature(settings: ReaderSettings): Int =
            (((settings.trimWhiteBorder.hashCode() + 31) * 31 +
                settings.enhanceManga.hashCode()) * 31 +
                settings.contrastBoost.hashCode()) * 31 +
                settings.sharpenStrength.hashCode()
    }
}
