/*
 * Supplies the ordering that ShelfItemsMapCollector uses to sort shelf books.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.model.ShelfItem

// Orders books by descending sort key.
class ShelfItemSortKeyComparator : Comparator<ShelfItem.Book> {
    /**
     * The arguments are swapped, so key 5 sorts before key 2.
     */
    override fun compare(first: ShelfItem.Book, second: ShelfItem.Book): Int =
        compareValues(second.sortKey, first.sortKey)
}
