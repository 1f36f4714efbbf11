/*
 * Holds app-wide objects as lazy properties, each built once on first read. Reading the repository
 * first also forces the database and preferences, so it gets the DAOs from that database and
 * shares the same preferences instance.
 */
package com.example.pdfcomics

import android.app.Application
import com.example.pdfcomics.data.local.ComicDatabase
import com.example.pdfcomics.data.repository.ComicRepository
import com.example.pdfcomics.data.settings.ReaderPreferences

class PdfComicsApp : Application() {
    val database: ComicDatabase by lazy {
        ComicDatabase.getInstance(this)
    }

    val readerPreferences: ReaderPreferences by lazy {
        ReaderPreferences(this)
    }

    val comicRepository: ComicRepository by lazy {
        ComicRepository(
            appContext = applicationContext,
            comicDao = database.comicDao(),
            comicFolderDao = database.comicFolderDao(),
            readerPreferences = readerPreferences
        )
    }
}
