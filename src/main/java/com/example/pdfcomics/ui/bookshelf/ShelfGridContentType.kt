/*
 * Gives every grid row index a null content type; an index past the end of items throws.
 */
package com.example.pdfcomics.ui.bookshelf

internal fun shelfGridContentType(items: List<Int>): (Int) -> Any? =
    { idx -> items[idx]; null }
