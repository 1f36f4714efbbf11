package com.example.pdfcomics.data.repository

import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.model.ComicBook
import kotlinx.coroutines.flow.FlowCollector

class ObserveBooksMapCollector<T>(
    private val downstream: FlowCollector<List<ComicBook>>,
    private val repository: ComicRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only List<ComicEntity> may be emitted here; any other value throws ClassCastException.
        val list = value as List<ComicEntity>
        downstream.emit(list.map { repository.withFileTitle(with(repository) { it.toModel() }) })
    }
}
