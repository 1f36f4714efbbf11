/*
 * Reader preferences as an immutable value; every field has a default, so ReaderSettings() gives
 * the starting state and copy() changes single options.
 */
package com.example.pdfcomics.data.settings

data class ReaderSettings(
    val rtlReading: Boolean = true,
    val dualPage: Boolean = false,
    val trimWhiteBorder: Boolean = true,
    val enhanceManga: Boolean = true,
    val autoSplitLongPage: Boolean = false,
    val sharpenStrength: Float = 0.35f,
    val contrastBoost: Float = 1.12f,
    val bookshelfFolderUri: String = "",
    /** 用户选定的保存图片目录；空字符串表示未设置 */
    val imageSaveFolderUri: String = "",
    val currentShelfId: String = "",
    val onboardingCompleted: Boolean = false,
    val privacyAccepted: Boolean = false,
)
