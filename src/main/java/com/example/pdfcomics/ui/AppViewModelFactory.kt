/*
 * Builds the app's view models for ViewModelProvider, passing each the comicRepository held by the
 * custom Application subclass.
 */
package com.example.pdfcomics.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.ui.bookshelf.BookshelfViewModel
import com.example.pdfcomics.ui.reader.ReaderViewModel

class AppViewModelFactory(
    private val app: Application,
) : ViewModelProvider.Factory {
    /**
     * The unchecked casts to T hold because each branch builds a type that modelClass accepts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // 使用自定义 Application 中的仓库
        val repository = (app as PdfComicsApp).comicRepository
        // isAssignableFrom also matches a requested supertype of either view model; any other
        // class fails through error() with IllegalStateException.
        return when {
            modelClass.isAssignableFrom(BookshelfViewModel::class.java) -> BookshelfViewModel(app, repository) as T
            modelClass.isAssignableFrom(ReaderViewModel::class.java) -> ReaderViewModel(app, repository) as T
            else -> error("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
