/*
 * Wraps each titled model in ShelfItem.Book and emits the whole list sorted by descending sort
 * key.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ShelfItem
import kotlinx.coroutines.flow.FlowCollector

class ShelfItemsMapCollector(
    private val collector: FlowCollector<List<ShelfItem.Book>>,
    private val repository: ComicRepository
) : FlowCollector<List<ComicEntity>> {
    override suspend fun emit(value: List<ComicEntity>) {
        collector.emit(
            value.map { ShelfItem.Book(repository.withFileTitle(repository.toModel(it))) }
                .sortedWith(ShelfItemSortKeyComparator())
        )
    }
}
