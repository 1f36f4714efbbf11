/*
 * Names the two destinations a folder pick can serve: bookshelf or image saving.
 */
package com.example.pdfcomics.ui.bookshelf

enum class FolderPickTarget {
    Bookshelf,
    ImageSave,
}
