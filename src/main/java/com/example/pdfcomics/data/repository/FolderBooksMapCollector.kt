/*
 * Maps each emitted comic entity list to ComicBook models, running repository.toModel and then
 * repository.withFileTitle on every entity.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.flow.FlowCollector

class FolderBooksMapCollector(
    private val collector: FlowCollector<List<ComicBook>>,
    private val repository: ComicRepository
) : FlowCollector<List<ComicEntity>> {
    override suspend fun emit(value: List<ComicEntity>) {
        // No sorting happens here, so the source order is kept.
        collector.emit(value.map { repository.withFileTitle(repository.toModel(it)) })
    }
}
