/*
 * Sorts shelf items A to Z by the lowercased displayName of each item, so letter case never
 * changes the order.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

internal class ByDisplayNameAscending : Comparator<ShelfItem> {
    override fun compare(o1: ShelfItem, o2: ShelfItem): Int {
        return compareValues(
            displayName(o1).lowercase(),
            displayName(o2).lowercase(),
        )
    }
}
