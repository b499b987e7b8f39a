/*
 * Implements the Room data access for EPG program rows in the epg table. Inserts replace rows
 * whose key already exists and run as one transaction per batch. Deletes remove the rows of one
 * rawId up to a createTime cutoff. Loads are returned as an RxJava Single that runs the query only
 * when it is subscribed. The urls list is stored as one TEXT column through a converter in both
 * directions.
 */
package com.callara.vlive.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.callara.vlive.bean.epg.EpgProgram;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class EpgDAO_Impl implements EpgDAO {

    private final RoomDatabase database;

    /**
     * Uses INSERT OR REPLACE, and the epg primary key is (rawId, start), so a program with the
     * same rawId and start overwrites the stored row rather than failing.
     */
    private final EntityInsertionAdapter<EpgProgram> insertionAdapter;

    /**
     * Turns the urls list into a single TEXT value on insert and back into a list on load.
     */
    private final ProgramUrlTypeConverter urlConverter = new ProgramUrlTypeConverter();

    /**
     * A compiled delete that is reused between calls; each use must acquire it and then release
     * it.
     */
    private final SharedSQLiteStatement deleteStatement;

    public EpgDAO_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<EpgProgram>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `epg` (`id`,`rawId`,`name`,`start`,`end`,`desc`,`createTime`,`urls`,`tvNo`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EpgProgram value) {
                // The bind indices 1 to 10 follow the column order of the INSERT statement above,
                // so a change to one must be matched in the other.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getRawId());
                // name, desc, urls and tvNo are nullable TEXT columns, so a null field binds SQL
                // NULL instead of a string.
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                stmt.bindLong(4, value.getStart());
                stmt.bindLong(5, value.getEnd());
                if (value.desc == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.desc);
                }
                stmt.bindLong(7, value.getCreateTime());
                final String _tmp;
                // When the converter returns null, the urls column gets NULL rather than a string.
                _tmp = urlConverter.serializeUrls(value.urls);
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }
                if (value.tvNo == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.tvNo);
                }
                stmt.bindLong(10, value.getType());
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // SQLite matches table and column names case-insensitively, so EPG and RawId refer
                // to the epg table and its rawId column.
                final String _query = "DELETE FROM EPG WHERE RawId=? and createTime<=?";
                return _query;
            }
        };
    }

    @Override
    public void insertPrograms(List<EpgProgram> programs) {
        database.assertNotSuspendingTransaction();
        // All programs go in under one transaction. If any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back the whole batch.
        database.beginTransaction();
        try {
            insertionAdapter.insert(programs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteExpiredPrograms(int epgUrlId, long expectTime) {
        database.assertNotSuspendingTransaction();
        // The statement is bound before the transaction starts and released in finally, so it
        // returns to the shared pool even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, epgUrlId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, expectTime);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public Single<List<EpgProgram>> loadEpgPrograms(int rawId, long startTimeStamp) {
        final String _sql = "SELECT * FROM EPG WHERE RawId=? and createTime>=?";
        // The arguments are bound now, when the method is called, but the query runs inside the
        // Callable, only when the Single is subscribed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, rawId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, startTimeStamp);
        return RxRoom.createSingle(new Callable<List<EpgProgram>>() {
            @Override
            public List<EpgProgram> call() throws Exception {
                Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column indices are looked up once per query, and each lookup throws if the
                    // column is missing from the result.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRawId = CursorUtil.getColumnIndexOrThrow(_cursor, "rawId");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
                    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
                    final int _cursorIndexOfUrls = CursorUtil.getColumnIndexOrThrow(_cursor, "urls");
                    final int _cursorIndexOfTvNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvNo");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    // The list is sized to the row count; a query with no rows returns an empty
                    // list rather than an error.
                    final List<EpgProgram> _result = new ArrayList<EpgProgram>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EpgProgram _item;
                        _item = new EpgProgram();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpRawId;
                        _tmpRawId = _cursor.getInt(_cursorIndexOfRawId);
                        _item.setRawId(_tmpRawId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.name = _tmpName;
                        final long _tmpStart;
                        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
                        _item.setStart(_tmpStart);
                        final long _tmpEnd;
                        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
                        _item.setEnd(_tmpEnd);
                        final String _tmpDesc;
                        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
                        _item.desc = _tmpDesc;
                        final long _tmpCreateTime;
                        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                        _item.setCreateTime(_tmpCreateTime);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfUrls);
                        // A NULL urls column yields a null string here, which is passed to the
                        // converter as is.
                        _item.urls = urlConverter.stringToSomeObjectList(_tmp);
                        final String _tmpTvNo;
                        _tmpTvNo = _cursor.getString(_cursorIndexOfTvNo);
                        _item.tvNo = _tmpTvNo;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setType(_tmpType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even when mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is released only when the Callable itself is finalized by
                // garbage collection, not after each run.
                _statement.release();
            }
        });
    }
}
