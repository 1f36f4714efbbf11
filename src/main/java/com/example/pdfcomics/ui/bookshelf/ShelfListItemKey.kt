/*
 * Builds lazy-list keys by passing each index and its ShelfItem to key.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

internal fun shelfListItemKey(
    items: List<ShelfItem>,
    key: (Int, ShelfItem) -> Any,
): (Int) -> Any = { idx -> key(idx, items[idx]) }
