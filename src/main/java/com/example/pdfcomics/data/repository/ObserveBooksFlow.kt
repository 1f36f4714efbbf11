/*
 * Wraps a flow of comic entities so that each emitted list is turned into book models by
 * ObserveBooksMapCollector.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveBooksFlow(
    private val source: Flow<List<ComicEntity>>,
    private val repository: ComicRepository
) : Flow<List<ComicBook>> {
    /**
     * Each collect starts a fresh collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<List<ComicBook>>) {
        source.collect(ObserveBooksMapCollector(collector, repository))
    }
}
