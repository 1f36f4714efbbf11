/*
 * Lets a single shelf list hold either a single book or a folder with preview books.
 */
package com.example.pdfcomics.data.model

/** 书库里的单个条目：独立的书，或带多本书预览的文件夹 */
sealed class ShelfItem {
    /**
     * The book: and folder: prefixes keep a book path from clashing with a folder id.
     */
    abstract val key: String
    /**
     * Books sort by when they were last read, and folders by when they were last updated.
     */
    abstract val sortKey: Long

    /** 是否为单本书（而非文件夹）。 */
    val isBook: Boolean get() = this is Book

    data class Book(val comic: ComicBook) : ShelfItem() {
        override val key: String get() = "book:${comic.path}"
        override val sortKey: Long get() = comic.lastReadAt
    }

    data class Folder(
        val folder: ComicFolder,
        val previews: List<ComicBook>,
        val bookCount: Int,
    ) : ShelfItem() {
        override val key: String get() = "folder:${folder.id}"
        override val sortKey: Long get() = folder.updatedAt
    }
}
