/*
 * Converts a path to URL-safe Base64 without line breaks, so it fits in one route segment, and
 * decodes it back as UTF-8.
 */
package com.example.pdfcomics.ui.navigation

import android.util.Base64

/**
 * URL-safe Base64 编解 漫画本地路径
 */
object BookPathEncoder {
    fun encode(path: String): String =
        Base64.encodeToString(path.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)

    fun decode(encoded: String): String =
        String(Base64.decode(encoded, Base64.URL_SAFE), Charsets.UTF_8)
}
