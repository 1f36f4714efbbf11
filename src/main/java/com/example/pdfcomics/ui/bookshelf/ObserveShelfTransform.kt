package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.model.ShelfItem

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Re-emits the repository's shelf items for the selected shelf id. */
class ObserveShelfTransform(private val viewModel: BookshelfViewModel) {
    suspend fun invoke(collector: FlowCollector<List<ShelfItem>>, shelfId: String?) {
        // Suspends until the repository flow completes; a null shelf id is forwarded as is.
        collector.emitAll(viewModel.repository.observeShelfItems(shelfId))
    }
}
