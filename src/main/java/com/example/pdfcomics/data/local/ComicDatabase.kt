/*
 * Room database for comics and comic folders, at schema version 2. getInstance builds one shared
 * instance on first use, using double-checked locking. MIGRATION_1_2 brings version-1 databases
 * forward by creating the comic_folders table and adding a folderId column to comics.
 */
package com.example.pdfcomics.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.pdfcomics.data.local.dao.ComicDao
import com.example.pdfcomics.data.local.dao.ComicFolderDao
import com.example.pdfcomics.data.local.entity.ComicEntity
import com.example.pdfcomics.data.local.entity.ComicFolderEntity

@Database(
    entities = [
        ComicEntity::class,
        ComicFolderEntity::class
    ],
    version = 2,
    exportSchema = true
)
abstract class ComicDatabase : RoomDatabase() {
    abstract fun comicDao(): ComicDao
    abstract fun comicFolderDao(): ComicFolderDao

    companion object {
        /**
         * Volatile, so a thread that reads it outside the lock sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: ComicDatabase? = null

        /**
         * Runs only when opening a version-1 database; Room fails to open an older file when no
         * migration covers it.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS comic_folders (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        sortOrder INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The column is nullable with no default, so every existing comic starts with a
                // null folderId.
                db.execSQL("ALTER TABLE comics ADD COLUMN folderId TEXT")
            }
        }

        fun getInstance(context: Context): ComicDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The application context is kept instead of the caller's, so the singleton
                    // does not hold on to an Activity.
                    val applicationContext = context.applicationContext
                    Room.databaseBuilder(
                        applicationContext,
                        ComicDatabase::class.java,
                        "pdf_comics.db"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                        .also { INSTANCE = it }
                }
            }
        }
    }
}
