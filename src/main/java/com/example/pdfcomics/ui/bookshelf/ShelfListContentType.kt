/*
 * Gives every list item a null content type; out-of-range indices throw.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

internal fun shelfListContentType(items: List<ShelfItem>): (Int) -> Any? =
    { idx -> items[idx]; null }
