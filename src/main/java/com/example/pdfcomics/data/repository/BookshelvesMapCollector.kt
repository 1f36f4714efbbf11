/*
 * Converts each folder entity list from the source into ComicFolder models via repository.toModel
 * and forwards it downstream.
 */
package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicFolderEntity
import com.example.pdfcomics.data.model.ComicFolder
import kotlinx.coroutines.flow.FlowCollector

class BookshelvesMapCollector(
    private val collector: FlowCollector<List<ComicFolder>>,
    private val repository: ComicRepository
) : FlowCollector<List<ComicFolderEntity>> {
    override suspend fun emit(value: List<ComicFolderEntity>) {
        // List order and size are kept, so an empty list is forwarded as empty.
        collector.emit(value.map { repository.toModel(it) })
    }
}
