/*
 * Turns a flow of comic entity lists into a flow of sorted ShelfItem.Book lists, wrapping each
 * collector in a ShelfItemsMapCollector.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ShelfItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShelfItemsFlow(
    private val source: Flow<List<ComicEntity>>,
    private val repository: ComicRepository
) : Flow<List<ShelfItem.Book>> {

    override suspend fun collect(collector: FlowCollector<List<ShelfItem.Book>>) {
        source.collect(ShelfItemsMapCollector(collector, repository))
    }
}
