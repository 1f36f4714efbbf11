/*
 * Turns each settings emission into a shelf id for downstream collectors, treating a blank stored
 * id as no shelf selected.
 */
package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.settings.ReaderSettings

import kotlinx.coroutines.flow.FlowCollector

/** Downstream collector that maps [ReaderSettings.currentShelfId] to null when blank. */
class ShelfIdMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<ReaderSettings> {
    override suspend fun emit(settings: ReaderSettings) {
        val currentShelfId = settings.currentShelfId
        // Whitespace-only ids also become null, so "  " maps to null.
        val shelfId = if (currentShelfId.isBlank()) null else currentShelfId
        collector.emit(shelfId)
    }
}
