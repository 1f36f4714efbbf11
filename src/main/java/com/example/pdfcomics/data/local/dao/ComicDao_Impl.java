/*
 * Runs the SQL behind ComicDao through Room. Writes and one-shot reads are suspend functions
 * carried out by CoroutinesRoom.execute. The three observe methods return Flows that query again
 * whenever the comics table changes. Single-row writes reuse SharedSQLiteStatement objects built
 * once in the constructor, while setFolderForPaths compiles a new statement sized to its list.
 * Every write runs in a transaction that commits only when setTransactionSuccessful is reached,
 * and every row read goes through __readComicEntityList, so the mapping from columns to
 * ComicEntity lives in one place.
 */
package com.example.pdfcomics.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.pdfcomics.data.local.entity.ComicEntity;

import java.lang.Class;
import java.lang.Exception;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ComicDao_Impl implements ComicDao {

    // Every call runs against this database, and the insertion adapter and shared statements below
    // are compiled against the same instance.
    private final RoomDatabase __db;

    // Builds and binds the INSERT OR REPLACE for one ComicEntity; only upsert uses it.
    private final EntityInsertionAdapter<ComicEntity> __insertionAdapterOfComicEntity;

    // A SharedSQLiteStatement holds one compiled statement that acquire hands out and release
    // gives back, so repeated calls don't compile the SQL again; each acquire must be paired with
    // a release.
    private final SharedSQLiteStatement __preparedStmtOfSetFolder;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    private final SharedSQLiteStatement __preparedStmtOfClearMissingFolders;

    public ComicDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfComicEntity = new EntityInsertionAdapter<ComicEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // OR REPLACE makes this an upsert: a row that clashes on a unique key is replaced
                // by the new one instead of failing, so saving a comic again with a later
                // lastReadAt overwrites its old progress.
                return "INSERT OR REPLACE INTO `comics` (`path`,`title`,`totalPages`,`lastPage`,`lastReadAt`,`coverCacheKey`,`folderId`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final ComicEntity entity) {
                // Bind indexes are 1-based and follow the column list in the query, so path is 1
                // and folderId is 7.
                statement.bindString(1, entity.getPath());
                statement.bindString(2, entity.getTitle());
                statement.bindLong(3, entity.getTotalPages());
                statement.bindLong(4, entity.getLastPage());
                statement.bindLong(5, entity.getLastReadAt());
                // Nullable fields use bindNull so the column stores SQL NULL; a NULL folderId is
                // what observeRootBooks selects.
                if (entity.getCoverCacheKey() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getCoverCacheKey());
                }
                if (entity.getFolderId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getFolderId());
                }
            }
        };
        this.__preparedStmtOfSetFolder = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE comics SET folderId = ? WHERE path = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM comics WHERE path = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearMissingFolders = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Resets books whose folder row is gone. If folder "f1" has been removed from
                // comic_folders, its books get a NULL folderId and then appear in
                // observeRootBooks. Books that are already NULL are skipped by the IS NOT NULL
                // test.
                final String _query = "UPDATE comics SET folderId = NULL WHERE folderId IS NOT NULL AND folderId NOT IN (SELECT id FROM comic_folders)";
                return _query;
            }
        };
    }

    @Override
    public Object upsert(final ComicEntity comic, final Continuation<? super Unit> $completion) {
        // The true flag runs the callable in Room's transaction context; the suspend call resumes
        // with Unit once the row is written.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // setTransactionSuccessful has to run before endTransaction. If insert throws, the
                // finally block ends the transaction without it and the write is rolled back.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfComicEntity.insert(comic);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object setFolder(final String path, final String folderId,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // Arguments are bound before the try, and the outer finally returns the statement
                // whether the update commits or throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfSetFolder.acquire();
                int _argIndex = 1;
                // A null folderId stores NULL, which takes the book off every shelf and back into
                // the root list.
                if (folderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, folderId);
                }
                _argIndex = 2;
                _stmt.bindString(_argIndex, path);
                try {
                    __db.beginTransaction();
                    try {
                        // Changes no row when no comic has this path; the count of affected rows
                        // is discarded.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfSetFolder.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object delete(final String path, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
                int _argIndex = 1;
                // If no row has this path, the DELETE removes nothing and still commits.
                _stmt.bindString(_argIndex, path);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDelete.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object clearMissingFolders(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The statement has no arguments, so nothing is bound before it runs.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearMissingFolders.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearMissingFolders.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object setFolderForPaths(final List<String> paths, final String folderId,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The IN list needs one placeholder per path, so the SQL is built and compiled on
                // each call. For example, three paths give "UPDATE comics SET folderId = ? WHERE
                // path IN (?,?,?)".
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE comics SET folderId = ");
                _stringBuilder.append("?");
                _stringBuilder.append(" WHERE path IN (");
                final int _inputSize = paths.size();
                // An empty list adds no placeholders, which gives "IN ()"; SQLite accepts that and
                // matches no row.
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
                int _argIndex = 1;
                if (folderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, folderId);
                }
                // Argument 1 is the folder id and the paths fill 2 to n+1 in list order, so with
                // three paths the last one binds at index 4.
                _argIndex = 2;
                for (String _item : paths) {
                    _stmt.bindString(_argIndex, _item);
                    _argIndex++;
                }
                // One transaction covers the whole batch, so either every listed path gets the new
                // folderId or none does.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<ComicEntity>> observeAll() {
        // Most recently read first: a lastReadAt of 900 comes before 500.
        final String _sql = "SELECT * FROM comics ORDER BY lastReadAt DESC";
        // The statement takes no arguments and lives as long as the Flow, because each re-run of
        // the query reuses it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // createFlow runs call() again after every change to the comics table, including writes
        // made by the methods above, and emits the new list. The false flag keeps the read outside
        // a transaction.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"comics"}, new Callable<List<ComicEntity>>() {
            @Override
            @NonNull
            public List<ComicEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return __readComicEntityList(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement goes back to Room's pool only when this callable is finalized,
                // after the Flow no longer references it.
                _statement.release();
            }
        });
    }

    @Override
    public Flow<List<ComicEntity>> observeRootBooks() {
        // Selects only books on no shelf. A test of folderId = NULL would match nothing in SQL, so
        // IS NULL is needed here.
        final String _sql = "SELECT * FROM comics WHERE folderId IS NULL ORDER BY lastReadAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"comics"}, new Callable<List<ComicEntity>>() {
            @Override
            @NonNull
            public List<ComicEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return __readComicEntityList(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object getAllOnce(final Continuation<? super List<ComicEntity>> $completion) {
        final String _sql = "SELECT * FROM comics ORDER BY lastReadAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The cancellation signal lets a cancelled coroutine stop the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ComicEntity>>() {
            @Override
            @NonNull
            public List<ComicEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return __readComicEntityList(_cursor);
                } finally {
                    _cursor.close();
                    // One-shot reads release the statement as soon as the cursor closes, unlike
                    // the Flow methods, which keep it.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object findByPath(final String path, final Continuation<? super ComicEntity> $completion) {
        final String _sql = "SELECT * FROM comics WHERE path = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, path);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ComicEntity>() {
            @Override
            @Nullable
            public ComicEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<ComicEntity> _rows = __readComicEntityList(_cursor);
                    final ComicEntity _result;
                    // An empty result maps to null, which tells the caller that no comic with this
                    // path is stored.
                    if (!_rows.isEmpty()) {
                        _result = _rows.get(0);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getBooksInFolder(final String folderId,
            final Continuation<? super List<ComicEntity>> $completion) {
        // With no ORDER BY, rows come back in whatever order SQLite returns them.
        final String _sql = "SELECT * FROM comics WHERE folderId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, folderId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ComicEntity>>() {
            @Override
            @NonNull
            public List<ComicEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return __readComicEntityList(_cursor);
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<ComicEntity>> observeBooksInFolder(final String folderId) {
        final String _sql = "SELECT * FROM comics WHERE folderId = ? ORDER BY lastReadAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, folderId);
        // Only the comics table is watched. Moving a book into or out of this folder makes the
        // Flow emit again, but a change to comic_folders alone does not.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"comics"}, new Callable<List<ComicEntity>>() {
            @Override
            @NonNull
            public List<ComicEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return __readComicEntityList(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Reads every row of a `SELECT * FROM comics` cursor; the nullable columns coverCacheKey and
     * folderId read SQL NULL as null.
     */
    @NonNull
    private static List<ComicEntity> __readComicEntityList(@NonNull final Cursor _cursor) {
        // Column indexes are looked up by name once per cursor, so they hold whatever column order
        // SELECT * yields; a missing column throws before any row is read.
        final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfTotalPages = CursorUtil.getColumnIndexOrThrow(_cursor, "totalPages");
        final int _cursorIndexOfLastPage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPage");
        final int _cursorIndexOfLastReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadAt");
        final int _cursorIndexOfCoverCacheKey = CursorUtil.getColumnIndexOrThrow(_cursor, "coverCacheKey");
        final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
        final List<ComicEntity> _result = new ArrayList<ComicEntity>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            final ComicEntity _item;
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final int _tmpTotalPages;
            // totalPages and lastPage are read as int and lastReadAt as long, matching the
            // bindLong writes in the insertion adapter.
            _tmpTotalPages = _cursor.getInt(_cursorIndexOfTotalPages);
            final int _tmpLastPage;
            _tmpLastPage = _cursor.getInt(_cursorIndexOfLastPage);
            final long _tmpLastReadAt;
            _tmpLastReadAt = _cursor.getLong(_cursorIndexOfLastReadAt);
            final String _tmpCoverCacheKey;
            if (_cursor.isNull(_cursorIndexOfCoverCacheKey)) {
                _tmpCoverCacheKey = null;
            } else {
                _tmpCoverCacheKey = _cursor.getString(_cursorIndexOfCoverCacheKey);
            }
            final String _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
                _tmpFolderId = null;
            } else {
                _tmpFolderId = _cursor.getString(_cursorIndexOfFolderId);
            }
            // Arguments are in ComicEntity's constructor order: path, title, totalPages, lastPage,
            // lastReadAt, coverCacheKey, folderId.
            _item = new ComicEntity(_tmpPath, _tmpTitle, _tmpTotalPages, _tmpLastPage, _tmpLastReadAt, _tmpCoverCacheKey, _tmpFolderId);
            _result.add(_item);
        }
        return _result;
    }

    // Empty because every column maps directly to String, int or long.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
