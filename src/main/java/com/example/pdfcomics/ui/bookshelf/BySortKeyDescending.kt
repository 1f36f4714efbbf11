/*
 * Puts shelf items with the larger sortKey first by handing o2 before o1 to compareValues.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

internal class BySortKeyDescending : Comparator<ShelfItem> {
    override fun compare(o1: ShelfItem, o2: ShelfItem): Int {
        return compareValues(o2.sortKey, o1.sortKey)
    }
}
