/*
 * Exposes a flow of comic entity lists as ComicBook lists by delegating collection to source with
 * a FolderBooksMapCollector.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderBooksFlow(
    private val source: Flow<List<ComicEntity>>,
    private val repository: ComicRepository
) : Flow<List<ComicBook>> {

    override suspend fun collect(collector: FlowCollector<List<ComicBook>>) {
        source.collect(FolderBooksMapCollector(collector, repository))
    }
}
