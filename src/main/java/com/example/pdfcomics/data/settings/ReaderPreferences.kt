/*
 * Reads and writes reader settings and per-book zoom levels in the context's preferences
 * DataStore. `settings` maps every stored snapshot to a `ReaderSettings`, filling a default for
 * each missing key. `update` reads that same mapping inside one edit and writes every field back.
 * Zoom levels share one JSON string keyed by book path, holding values clamped to 0..1. Each zoom
 * method re-parses that string and treats 0 as "no entry".
 */
package com.example.pdfcomics.data.settings

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONObject

class ReaderPreferences(private val context: Context) {
    private object Keys {
        val RTL = booleanPreferencesKey("rtl_reading")
        val DUAL_PAGE = booleanPreferencesKey("dual_page")
        val TRIM_BORDER = booleanPreferencesKey("trim_white_border")
        val ENHANCE = booleanPreferencesKey("enhance_manga")
        val AUTO_SPLIT = booleanPreferencesKey("auto_split_long_page")
        val SHARPEN = floatPreferencesKey("sharpen_strength")
        val CONTRAST = floatPreferencesKey("contrast_boost")
        val BOOKSHELF_FOLDER = stringPreferencesKey("bookshelf_folder_uri")
        val IMAGE_SAVE_FOLDER = stringPreferencesKey("image_save_folder_uri")
        val CURRENT_SHELF = stringPreferencesKey("current_shelf_id")
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_completed")
        val PRIVACY_ACCEPTED = booleanPreferencesKey("privacy_accepted")

        // Per-book zoom levels, stored as a JSON object keyed by book path
        val BOOK_ZOOM_MAP = stringPreferencesKey("book_zoom_levels")
    }

    /**
     * Emits a new `ReaderSettings` whenever the stored preferences change, so collectors see later
     * updates without asking again.
     */
    val settings: Flow<ReaderSettings> = context.dataStore.data.map { it.toSettings() }

    /**
     * The transform is applied inside the DataStore edit, so the read of current values and the
     * write of the result form one transaction.
     */
    suspend fun update(transform: (ReaderSettings) -> ReaderSettings) {
        context.dataStore.edit { preferences ->
            val current = preferences.toSettings()
            val updated = transform(current)
            // Every field is written back, not only the changed ones, so defaults such as rtl =
            // true become stored values after the first update.
            preferences[Keys.RTL] = updated.rtlReading
            preferences[Keys.DUAL_PAGE] = updated.dualPage
            preferences[Keys.TRIM_BORDER] = updated.trimWhiteBorder
            preferences[Keys.ENHANCE] = updated.enhanceManga
            preferences[Keys.AUTO_SPLIT] = updated.autoSplitLongPage
            preferences[Keys.SHARPEN] = updated.sharpenStrength
            preferences[Keys.CONTRAST] = updated.contrastBoost
            preferences[Keys.BOOKSHELF_FOLDER] = updated.bookshelfFolderUri
            preferences[Keys.IMAGE_SAVE_FOLDER] = updated.imageSaveFolderUri
            preferences[Keys.CURRENT_SHELF] = updated.currentShelfId
            preferences[Keys.ONBOARDING_DONE] = updated.onboardingCompleted
            preferences[Keys.PRIVACY_ACCEPTED] = updated.privacyAccepted
        }
    }

    /**
     * Returns 0 when the map is missing, blank or unparsable, or when it has no entry for the
     * path. Stored values are clamped, so an entry of 1.7 reads as 1.
     */
    suspend fun getBookZoom(path: String): Float {
        val prefs = context.dataStore.data.first()
        val json = prefs[Keys.BOOK_ZOOM_MAP].orEmpty()
        if (json.isBlank()) return 0f
        return try {
            val obj = JSONObject(json)
            obj.optDouble(path, 0.0).toFloat().coerceIn(0f, 1f)
        } catch (_: Throwable) {
            0f
        }
    }

    /**
     * Clamps before storing. For example, -0.2 becomes 0, and 0 removes the path's entry instead
     * of saving it.
     */
    suspend fun setBookZoom(path: String, zoomLevel: Float) {
        val value = zoomLevel.coerceIn(0f, 1f)
        context.dataStore.edit { preferences ->
            val json = preferences[Keys.BOOK_ZOOM_MAP].orEmpty().ifBlank { "{}" }
            val obj = try {
                JSONObject(json)
            } catch (_: Throwable) {
                JSONObject()
            }
            // A zoom level of (almost) zero means "no stored zoom"
            if (value <= 0.001f) {
                obj.remove(path)
            } else {
                obj.put(path, value.toDouble())
            }
            preferences[Keys.BOOK_ZOOM_MAP] = obj.toString()
        }
    }

    /**
     * Works by saving a zoom of 0, which `setBookZoom` turns into removing the entry.
     */
    suspend fun removeBookZoom(path: String) {
        setBookZoom(path, 0f)
    }

    /**
     * Moves a book's zoom entry from the old path to the new one, and does nothing when both paths
     * are the same.
     */
    suspend fun renameBookZoom(oldPath: String, newPath: String) {
        if (oldPath == newPath) return
        context.dataStore.edit { preferences ->
            val json = preferences[Keys.BOOK_ZOOM_MAP].orEmpty().ifBlank { "{}" }
            val obj = try {
                JSONObject(json)
            } catch (_: Throwable) {
                JSONObject()
            }
            // Returning from the edit block before any assignment leaves the stored map unchanged.
            if (!obj.has(oldPath)) return@edit
            val value = obj.optDouble(oldPath, 0.0)
            obj.remove(oldPath)
            // An old entry of 0.001 or lower is dropped rather than carried over to the new path.
            if (value > 0.001) {
                obj.put(newPath, value)
            }
            preferences[Keys.BOOK_ZOOM_MAP] = obj.toString()
        }
    }

    /**
     * Maps stored keys to settings. An absent key takes its default here, such as sharpen 0.35,
     * contrast 1.12 and empty folder URIs.
     */
    private fun Preferences.toSettings(): ReaderSettings {
        return ReaderSettings(
            rtlReading = this[Keys.RTL] ?: true,
            dualPage = this[Keys.DUAL_PAGE] ?: false,
            trimWhiteBorder = this[Keys.TRIM_BORDER] ?: true,
            enhanceManga = this[Keys.ENHANCE] ?: true,
            autoSplitLongPage = this[Keys.AUTO_SPLIT] ?: false,
            sharpenStrength = this[Keys.SHARPEN] ?: 0.35f,
            contrastBoost = this[Keys.CONTRAST] ?: 1.12f,
            bookshelfFolderUri = this[Keys.BOOKSHELF_FOLDER] ?: "",
            imageSaveFolderUri = this[Keys.IMAGE_SAVE_FOLDER] ?: "",
            currentShelfId = this[Keys.CURRENT_SHELF] ?: "",
            onboardingCompleted = this[Keys.ONBOARDING_DONE] ?: false,
            privacyAccepted = this[Keys.PRIVACY_ACCEPTED] ?: false
        )
    }
}
