/*
 * Sets up the SQLite database behind two DAOs, stored in the tables `comics` and `comic_folders`.
 * createOpenHelper builds a RoomOpenHelper delegate for schema version 2 that creates, drops,
 * opens, migrates and validates the schema, then passes it to the configured helper factory.
 * createInvalidationTracker registers both tables so observers are told about writes to them, and
 * clearAllTables empties both tables in one transaction. Each DAO getter creates its instance on
 * first use and returns that same instance afterwards, using double-checked locking on a volatile
 * field.
 */
package com.example.pdfcomics.data.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import com.example.pdfcomics.data.local.dao.ComicDao;
import com.example.pdfcomics.data.local.dao.ComicDao_Impl;
import com.example.pdfcomics.data.local.dao.ComicFolderDao;
import com.example.pdfcomics.data.local.dao.ComicFolderDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComicDatabase_Impl extends ComicDatabase {

    /**
     * Created on first call to comicDao and reused afterwards; volatile so the unlocked null check
     * sees a fully constructed instance.
     */
    private volatile ComicDao _comicDao;

    /**
     * Created on first call to comicFolderDao and reused afterwards, with the same volatile
     * publication rule as _comicDao.
     */
    private volatile ComicFolderDao _comicFolderDao;

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(
            final androidx.room.DatabaseConfiguration config) {
        // Delegate(2) fixes the schema version that the helper compares with the stored one to
        // choose between creating, migrating or opening. The first hash string must equal the
        // value createAllTables writes into room_master_table, because the helper checks the
        // stored value on open; the second is accepted as an alternative stored value.
        final androidx.room.RoomOpenHelper openHelper = new androidx.room.RoomOpenHelper(config,
                new androidx.room.RoomOpenHelper.Delegate(2) {
                    @Override
                    public void createAllTables(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // `path` is the primary key, so a comic is identified by its file path.
                        // Only coverCacheKey and folderId may be null, and no foreign key ties
                        // folderId to comic_folders.
                        db.execSQL(
                                "CREATE TABLE IF NOT EXISTS `comics` (`path` TEXT NOT NULL, `title` TEXT NOT NULL, `totalPages` INTEGER NOT NULL, `lastPage` INTEGER NOT NULL, `lastReadAt` INTEGER NOT NULL, `coverCacheKey` TEXT, `folderId` TEXT, PRIMARY KEY(`path`))");
                        db.execSQL(
                                "CREATE TABLE IF NOT EXISTS `comic_folders` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                        db.execSQL(
                                "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // The single row with id 42 holds the schema identity; INSERT OR REPLACE
                        // keeps exactly one such row even if this runs again.
                        db.execSQL(
                                "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f315e8da78136aee6c7891bc725ffc34')");
                    }

                    @Override
                    public void dropAllTables(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // Tables are dropped before callbacks hear of the destructive migration,
                        // so callbacks see an empty schema.
                        db.execSQL("DROP TABLE IF EXISTS `comics`");
                        db.execSQL("DROP TABLE IF EXISTS `comic_folders`");
                        // Reads the callback list once into a local, so a null check and the loop
                        // see the same list.
                        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                        if (_callbacks != null) {
                            for (final RoomDatabase.Callback _callback : _callbacks) {
                                _callback.onDestructiveMigration(db);
                            }
                        }
                    }

                    @Override
                    public void onCreate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                        if (_callbacks != null) {
                            for (final RoomDatabase.Callback _callback : _callbacks) {
                                _callback.onCreate(db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // The open database is stored before the invalidation tracker is
                        // initialised, because the tracker sets up its observation on this
                        // connection; callbacks run last, once both are ready.
                        mDatabase = db;
                        internalInitInvalidationTracker(db);
                        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                        if (_callbacks != null) {
                            for (final RoomDatabase.Callback _callback : _callbacks) {
                                _callback.onOpen(db);
                            }
                        }
                    }

                    @Override
                    public void onPreMigrate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // Removes any FTS sync triggers so the migration can alter tables without
                        // stale triggers firing.
                        DBUtil.dropFtsSyncTriggers(db);
                    }

                    // Nothing is needed after a migration; onValidateSchema still checks the
                    // result.
                    @Override
                    public void onPostMigrate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                    }

                    @Override
                    public androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(
                            @NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // The expected columns mirror createAllTables: name, SQL type, not-null
                        // flag, primary-key position (1 only for path, 0 otherwise) and no default
                        // value.
                        final HashMap<String, TableInfo.Column> _columnsComics = new HashMap<String, TableInfo.Column>(7);
                        _columnsComics.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("totalPages", new TableInfo.Column("totalPages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("lastPage", new TableInfo.Column("lastPage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("lastReadAt", new TableInfo.Column("lastReadAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("coverCacheKey", new TableInfo.Column("coverCacheKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComics.put("folderId", new TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysComics = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesComics = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoComics = new TableInfo("comics", _columnsComics, _foreignKeysComics, _indicesComics);
                        // TableInfo.read loads the schema actually on disk; equals compares
                        // columns, foreign keys and indices. For example, a table lacking folderId
                        // yields a Found listing without it, so validation fails and the message
                        // shows both versions.
                        final TableInfo _existingComics = TableInfo.read(db, "comics");
                        if (!_infoComics.equals(_existingComics)) {
                            return new androidx.room.RoomOpenHelper.ValidationResult(false, "comics(com.example.pdfcomics.data.local.entity.ComicEntity).\n Expected:\n" + _infoComics + "\n Found:\n" + _existingComics);
                        }
                        // Same check for comic_folders, whose primary key is `id`.
                        final HashMap<String, TableInfo.Column> _columnsComicFolders = new HashMap<String, TableInfo.Column>(4);
                        _columnsComicFolders.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComicFolders.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComicFolders.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsComicFolders.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysComicFolders = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesComicFolders = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoComicFolders = new TableInfo("comic_folders", _columnsComicFolders, _foreignKeysComicFolders, _indicesComicFolders);
                        final TableInfo _existingComicFolders = TableInfo.read(db, "comic_folders");
                        if (!_infoComicFolders.equals(_existingComicFolders)) {
                            return new androidx.room.RoomOpenHelper.ValidationResult(false, "comic_folders(com.example.pdfcomics.data.local.entity.ComicFolderEntity).\n Expected:\n" + _infoComicFolders + "\n Found:\n" + _existingComicFolders);
                        }
                        // Reached only when both tables match exactly.
                        return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
                    }
                }, "f315e8da78136aee6c7891bc725ffc34", "4dd4c6d07bf18efdbc29eefce8889808");
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
        final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views, so the tracker
        // watches just the two named tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "comics",
                "comic_folders");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since the deletes and VACUUM below block on disk
        // I/O.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables end up empty or neither
            // changes.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `comics`");
            _db.execSQL("DELETE FROM `comic_folders`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even if a delete fails. A full WAL checkpoint moves the changes into the main
            // file first; VACUUM runs only when no outer transaction is still open, because SQLite
            // refuses VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO class to the converter classes it reports needing, so the database can
        // check that all of them were supplied.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ComicDao.class, ComicDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ComicFolderDao.class, ComicFolderDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs, so the set stays empty.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations; the list stays empty, so any upgrade path must come from the
        // configuration.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public ComicDao comicDao() {
        // Fast path: once created, the DAO is returned without taking the lock.
        if (_comicDao != null) {
            return _comicDao;
        } else {
            synchronized(this) {
                // Second check under the lock, so two threads that both saw null still create only
                // one instance.
                if(_comicDao == null) {
                    _comicDao = new ComicDao_Impl(this);
                }
                return _comicDao;
            }
        }
    }

    @Override
    public ComicFolderDao comicFolderDao() {
        // Fast path without locking once the folder DAO exists.
        if (_comicFolderDao != null) {
            return _comicFolderDao;
        } else {
            synchronized(this) {
                // Re-checked under the lock so racing callers share a single ComicFolderDao_Impl.
                if(_comicFolderDao == null) {
                    _comicFolderDao = new ComicFolderDao_Impl(this);
                }
                return _comicFolderDao;
            }
        }
    }
}
