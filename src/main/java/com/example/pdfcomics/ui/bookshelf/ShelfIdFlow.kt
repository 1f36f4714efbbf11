package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.settings.ReaderSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps persisted [ReaderSettings.currentShelfId] to the nullable shelf id used by the repository.
 */
class ShelfIdFlow(private val upstream: Flow<ReaderSettings>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a fresh upstream collection, mapping every settings emission in
        // order.
        upstream.collect(ShelfIdMapCollector(collector))
    }
}
