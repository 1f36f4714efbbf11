/*
 * Shelf layouts: a drawn bookshelf or a plain list.
 */
package com.example.pdfcomics.ui.bookshelf

enum class ShelfViewMode { Shelf, List }
