/*
 * Builds lazy-grid keys by passing each index and its items value to key.
 */
package com.example.pdfcomics.ui.bookshelf

internal fun shelfGridItemKey(
    items: List<Int>,
    key: (Int, Int) -> Any,
): (Int) -> Any = { idx -> key(idx, items[idx]) }
