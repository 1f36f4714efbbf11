/*
 * Exposes a source flow of folder entity lists as a flow of ComicFolder lists, converting each
 * emission through a BookshelvesMapCollector.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicFolderEntity
import com.example.pdfcomics.data.model.ComicFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BookshelvesFlow(
    private val source: Flow<List<ComicFolderEntity>>,
    private val repository: ComicRepository
) : Flow<List<ComicFolder>> {

    override suspend fun collect(collector: FlowCollector<List<ComicFolder>>) {
        // Each collect call starts its own collection of source with a fresh converting collector.
        source.collect(BookshelvesMapCollector(collector, repository))
    }
}
