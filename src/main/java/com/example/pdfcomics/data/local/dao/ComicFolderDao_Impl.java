/*
 * Runs the SQL behind ComicFolderDao on the comic_folders table through Room. upsert and delete
 * are suspend writes, each in its own transaction that commits only after
 * setTransactionSuccessful. observeAll returns a Flow that queries again whenever comic_folders
 * changes, and findById is a one-shot suspend lookup that yields null when the id is absent. The
 * delete statement is built once and reused through acquire and release, and each read maps its
 * cursor rows to ComicFolderEntity field by field.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.pdfcomics.data.local.entity.ComicFolderEntity;

import java.lang.Class;
import java.lang.Exception;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ComicFolderDao_Impl implements ComicFolderDao {

    // The database every call runs against; the adapter and the delete statement are compiled
    // against it.
    private final RoomDatabase __db;

    // Builds and binds the INSERT OR REPLACE for one folder; only upsert uses it.
    private final EntityInsertionAdapter<ComicFolderEntity> __insertionAdapterOfComicFolderEntity;

    // One compiled DELETE that callers acquire, bind, run and release, so the SQL isn't compiled
    // on every call.
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public ComicFolderDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfComicFolderEntity = new EntityInsertionAdapter<ComicFolderEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // A row that clashes on a unique key is replaced, so writing a folder again with a
                // new name or sortOrder overwrites the old row instead of failing.
                return "INSERT OR REPLACE INTO `comic_folders` (`id`,`name`,`sortOrder`,`updatedAt`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final ComicFolderEntity entity) {
                // All four columns are bound as non-null values, with sortOrder and updatedAt as
                // longs.
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getName());
                statement.bindLong(3, entity.getSortOrder());
                statement.bindLong(4, entity.getUpdatedAt());
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM comic_folders WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public Object upsert(final ComicFolderEntity folder, final Continuation<? super Unit> $completion) {
        // The write commits only if insert returns. If it throws, the finally block ends the
        // transaction without success and the write is rolled back.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfComicFolderEntity.insert(folder);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object delete(final String id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The id is bound before the try; the outer finally gives the statement back
                // whether the delete commits or throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, id);
                try {
                    __db.beginTransaction();
                    try {
                        // Changes only comic_folders. ComicDao.clearMissingFolders is what resets
                        // comics whose folderId no longer appears in this table.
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
    public Flow<List<ComicFolderEntity>> observeAll() {
        // Lower sortOrder comes first, and ties put the most recently updated first. Rows (0, 50),
        // (1, 99) and (0, 90) come out as (0, 90), (0, 50), (1, 99).
        final String _sql = "SELECT * FROM comic_folders ORDER BY sortOrder ASC, updatedAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only comic_folders is watched, so changes to the comics table do not make this Flow
        // emit.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"comic_folders"}, new Callable<List<ComicFolderEntity>>() {
            @Override
            @NonNull
            public List<ComicFolderEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    // The list is presized to the cursor's row count, so adding rows doesn't grow
                    // it.
                    final List<ComicFolderEntity> _result = new ArrayList<ComicFolderEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ComicFolderEntity _item;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpSortOrder;
                        _tmpSortOrder = _cursor.getLong(_cursorIndexOfSortOrder);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _item = new ComicFolderEntity(_tmpId, _tmpName, _tmpSortOrder, _tmpUpdatedAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement is kept for the whole life of the Flow and returned only when this
                // callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public Object findById(final String id, final Continuation<? super ComicFolderEntity> $completion) {
        final String _sql = "SELECT * FROM comic_folders WHERE id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, id);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ComicFolderEntity>() {
            @Override
            @Nullable
            public ComicFolderEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    final ComicFolderEntity _result;
                    // With LIMIT 1 there is at most one row. When moveToFirst finds none, the
                    // result is null.
                    if (_cursor.moveToFirst()) {
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpSortOrder;
                        _tmpSortOrder = _cursor.getLong(_cursorIndexOfSortOrder);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result = new ComicFolderEntity(_tmpId, _tmpName, _tmpSortOrder, _tmpUpdatedAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // The one-shot read gives the statement back as soon as the cursor closes.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // Empty because the id, name, sortOrder and updatedAt columns map directly to String and
        // long.
        return Collections.emptyList();
    }
}
