/*
 * Shelf sort orders: by name in either direction, or by recency.
 */
package com.example.pdfcomics.ui.bookshelf

enum class ShelfSortMode { NameAsc, NameDesc, Recent }
