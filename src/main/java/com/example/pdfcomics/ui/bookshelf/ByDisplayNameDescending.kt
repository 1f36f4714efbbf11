/*
 * Sorts shelf items Z to A by the lowercased displayName; passing o2 before o1 reverses the
 * ascending comparison.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

internal class ByDisplayNameDescending : Comparator<ShelfItem> {
    override fun compare(o1: ShelfItem, o2: ShelfItem): Int {
        return compareValues(
            displayName(o2).lowercase(),
            displayName(o1).lowercase(),
        )
    }
}
