/*
 * Takes entity lists from the source flow and re-emits them in order as models built by
 * repository.toModel and repository.withFileTitle.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.flow.FlowCollector

class ObserveBooksMapCollector(
    private val downstream: FlowCollector<List<ComicBook>>,
    private val repository: ComicRepository
) : FlowCollector<List<ComicEntity>> {
    override suspend fun emit(value: List<ComicEntity>) {
        // The whole list is mapped before the single downstream emit, so collectors never receive
        // a partial list.
        downstream.emit(value.map { repository.withFileTitle(repository.toModel(it)) })
    }
}
