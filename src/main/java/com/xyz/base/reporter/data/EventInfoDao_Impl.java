/*
 * Stores and reads event records in a Room database through one RoomDatabase handle shared by
 * every method. Writes run on the caller's thread as soon as they are called: they insert one
 * entity, delete entities by id, or delete every row older than a time cutoff. Reads bind their
 * arguments at once but return RxJava Single or Flowable values, so the query itself runs only
 * when a subscriber arrives. Every read maps rows back to EventInfoEntity the same way: it builds
 * the object from fifteen columns and then sets id separately.
 */
package com.xyz.base.reporter.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.xyz.base.reporter.model.EventInfoEntity;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed implementation of EventInfoDao over the EventInfoEntity table. Each write runs
 * inside a transaction ended in a finally, and each read wraps a cursor that is closed before the
 * transaction ends.
 */
public final class EventInfoDao_Impl implements EventInfoDao {
  /**
   * Passed to every adapter and shared statement in the constructor, so all of them use the same
   * connection pool and transactions as the methods below.
   */
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert. The SQL text and the binding order in its bind
   * must agree column for column.
   */
  private final EntityInsertionAdapter<EventInfoEntity> __insertionAdapterOfEventInfoEntity;

  /**
   * Deletes one row per entity, matched only on its id, so the other fields of a passed entity
   * have no effect on what is removed.
   */
  private final EntityDeletionOrUpdateAdapter<EventInfoEntity> __deletionAdapterOfEventInfoEntity;

  /**
   * Shared statement for the time-based delete. It is taken with acquire() and always handed back
   * with release() in a finally, even when the delete throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTime;

  /**
   * Builds all statement holders eagerly; they only compile SQL on first use, so constructing the
   * DAO does not touch the database.
   */
  public EventInfoDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfEventInfoEntity = new EntityInsertionAdapter<EventInfoEntity>(database) {
      @Override
      public String createQuery() {
        // The nullif(?, 0) turns an id of 0 into NULL, so an entity whose getId() returns 0 writes
        // NULL into id while, say, 42 is written as 42. INSERT OR ABORT makes a constraint
        // conflict throw, which skips setTransactionSuccessful in insertEventInfo and rolls the
        // insert back.
        return "INSERT OR ABORT INTO `EventInfoEntity` (`id`,`businessId`,`mac`,`sn`,`triggeringTime`,`packageName`,`appversion`,`systemLanguage`,`tag`,`tagTime`,`hardware`,`software`,`businessData`,`extend`,`realTimeSend`,`sendToServer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventInfoEntity entity
          ) {
        // Parameter indexes start at 1 and follow the column list above; index 1 is the id fed to
        // nullif.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getBusinessId());
        // Nullable text fields bind an SQL NULL rather than a string, because bindString does not
        // take a null value; each nullable text column from mac to extend follows this pattern.
        if (entity.getMac() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getMac());
        }
        if (entity.getSn() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getSn());
        }
        stmt.bindLong(5, entity.getTriggeringTime());
        if (entity.getPackageName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getPackageName());
        }
        if (entity.getAppversion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getAppversion());
        }
        if (entity.getSystemLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getSystemLanguage());
        }
        if (entity.getTag() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getTag());
        }
        stmt.bindLong(10, entity.getTagTime());
        if (entity.getHardware() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getHardware());
        }
        if (entity.getSoftware() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getSoftware());
        }
        if (entity.getBusinessData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getBusinessData());
        }
        if (entity.getExtend() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getExtend());
        }
        final int _realTimeSendInt;
        // SQLite has no boolean type, so flags are stored as 1 or 0; the readers below turn any
        // nonzero value back into true.
        _realTimeSendInt = entity.getRealTimeSend() ? 1 : 0;
        stmt.bindLong(15, _realTimeSendInt);
        final int _sendToServerInt;
        _sendToServerInt = entity.getSendToServer() ? 1 : 0;
        stmt.bindLong(16, _sendToServerInt);
      }
    };
    this.__deletionAdapterOfEventInfoEntity = new EntityDeletionOrUpdateAdapter<EventInfoEntity>(database) {
      @Override
      public String createQuery() {
        // Only the id is bound, so an entity whose id matches no row deletes nothing and raises no
        // error.
        return "DELETE FROM `EventInfoEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventInfoEntity entity
          ) {
        stmt.bindLong(1, entity.getId());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EventInfoEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTime = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Strictly less than: with a bound value of 1000, a row at triggeringTime 999 is removed
        // and a row at 1000 is kept.
        final String _query = "delete from EventInfoEntity where EventInfoEntity.triggeringTime <?";
        return _query;
      }
    };
  }

  @Override
  public void insertEventInfo(final EventInfoEntity eventInfoEntity) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // runs before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter takes its compiled statement, binds the entity through bind above, executes
      // it, and returns the statement for reuse.
      __insertionAdapterOfEventInfoEntity.insert(eventInfoEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventInfos(final List<EventInfoEntity> macInfoEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id delete once per list element inside this single transaction, so either every
      // delete commits or none does. An empty list deletes nothing and still commits; a repeated
      // entity deletes its row once and then matches nothing.
      __deletionAdapterOfEventInfoEntity.handleMultiple(macInfoEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Despite the method and parameter names, this deletes every row whose triggeringTime is below
   * the given value, using the shared statement declared for that delete.
   */
  @Override
  public void deleteEventInfoById(final long time) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction begins, so the statement taken here is not covered by the
    // try. It is returned in the finally only once it has begun.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      // The affected-row count returned here is discarded, so callers cannot tell how many rows
      // went.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs after endTransaction so the shared statement is handed back even if the delete or commit threw.
      __preparedStmtOfDeleteByTime.release(_stmt);
    }
  }

  /**
   * Returns events for one businessId within an inclusive time window, newest first; the query
   * runs each time the Single is subscribed.
   */
  @Override
  public Single<List<EventInfoEntity>> queryEventInfosByTime(final long startTime,
      final long endTime, final int businessId) {
    // BETWEEN includes both ends: startTime 100 and endTime 200 match rows at 100, 150 and 200. If
    // startTime is greater than endTime, no row matches and the list is empty.
    final String _sql = "SELECT * FROM EVENTINFOENTITY where  businessId=? and triggeringTime BETWEEN ? AND ?  Order by triggeringTime DESC";
    // Argument values are fixed here, at call time, so every subscription to the returned Single
    // reruns the query with these same values.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, businessId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    // createSingle wraps the callable so it runs when subscribed, on whatever scheduler the caller
    // supplies; nothing touches the database before that.
    return RxRoom.createSingle(new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        // Reading inside a transaction keeps the row set consistent while the cursor is walked.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // Column positions are looked up by name once per query, so the loop below does not
            // depend on the table's column order; a missing column throws before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.getColumnIndexOrThrow(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.getColumnIndexOrThrow(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.getColumnIndexOrThrow(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.getColumnIndexOrThrow(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.getColumnIndexOrThrow(_cursor, "sendToServer");
            // Sized from the cursor's row count, so an empty result gives an empty list, never
            // null.
            final List<EventInfoEntity> _result = new ArrayList<EventInfoEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final EventInfoEntity _item;
              final int _tmpBusinessId;
              _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
              final String _tmpMac;
              _tmpMac = _cursor.getString(_cursorIndexOfMac);
              final String _tmpSn;
              _tmpSn = _cursor.getString(_cursorIndexOfSn);
              final long _tmpTriggeringTime;
              _tmpTriggeringTime = _cursor.getLong(_cursorIndexOfTriggeringTime);
              final String _tmpPackageName;
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
              final String _tmpAppversion;
              _tmpAppversion = _cursor.getString(_cursorIndexOfAppversion);
              final String _tmpSystemLanguage;
              _tmpSystemLanguage = _cursor.getString(_cursorIndexOfSystemLanguage);
              final String _tmpTag;
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
              final long _tmpTagTime;
              _tmpTagTime = _cursor.getLong(_cursorIndexOfTagTime);
              final String _tmpHardware;
              _tmpHardware = _cursor.getString(_cursorIndexOfHardware);
              final String _tmpSoftware;
              _tmpSoftware = _cursor.getString(_cursorIndexOfSoftware);
              final String _tmpBusinessData;
              _tmpBusinessData = _cursor.getString(_cursorIndexOfBusinessData);
              final String _tmpExtend;
              _tmpExtend = _cursor.getString(_cursorIndexOfExtend);
              final boolean _tmpRealTimeSend;
              final int _realTimeSendInt;
              // Any nonzero stored value reads back as true, matching the 1 or 0 written by the
              // insert adapter.
              _realTimeSendInt = _cursor.getInt(_cursorIndexOfRealTimeSend);
              _tmpRealTimeSend = _realTimeSendInt != 0;
              final boolean _tmpSendToServer;
              final int _sendToServerInt;
              _sendToServerInt = _cursor.getInt(_cursorIndexOfSendToServer);
              _tmpSendToServer = _sendToServerInt != 0;
              // The constructor takes every column except id, so id is read and set afterwards; a
              // maintainer adding a column must update both the index lookup and this call.
              _item = new EventInfoEntity(_tmpBusinessId,_tmpMac,_tmpSn,_tmpTriggeringTime,_tmpPackageName,_tmpAppversion,_tmpSystemLanguage,_tmpTag,_tmpTagTime,_tmpHardware,_tmpSoftware,_tmpBusinessData,_tmpExtend,_tmpRealTimeSend,_tmpSendToServer);
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              _result.add(_item);
            }
            // The transaction is marked successful only after every row has been read. If a read throws, the cursor is
            // still closed and the transaction still ends.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Hands the bound query back to Room's statement pool only when the callable object is
      // garbage-collected, since the query must stay usable for every later subscription.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Streams all events whose realTimeSend flag equals the argument, and emits a fresh list each
   * time the table changes.
   */
  @Override
  public Flowable<List<EventInfoEntity>> queryEventInfosFlow(final boolean realTimeSend) {
    final String _sql = "Select * from EVENTINFOENTITY where realTimeSend=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _realTimeSendArg;
    // The boolean is bound as 1 or 0 to match how the insert adapter stores the flag.
    _realTimeSendArg = realTimeSend ? 1 : 0;
    _statement.bindLong(_argIndex, _realTimeSendArg);
    // With the table name registered, Room's invalidation tracker reruns this callable after any
    // write to that table, and the true argument runs each rerun in a transaction.
    return RxRoom.createFlowable(__db, true, new String[]{"EVENTINFOENTITY"}, new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.getColumnIndexOrThrow(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.getColumnIndexOrThrow(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.getColumnIndexOrThrow(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.getColumnIndexOrThrow(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.getColumnIndexOrThrow(_cursor, "sendToServer");
            final List<EventInfoEntity> _result = new ArrayList<EventInfoEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final EventInfoEntity _item;
              final int _tmpBusinessId;
              _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
              final String _tmpMac;
              _tmpMac = _cursor.getString(_cursorIndexOfMac);
              final String _tmpSn;
              _tmpSn = _cursor.getString(_cursorIndexOfSn);
              final long _tmpTriggeringTime;
              _tmpTriggeringTime = _cursor.getLong(_cursorIndexOfTriggeringTime);
              final String _tmpPackageName;
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
              final String _tmpAppversion;
              _tmpAppversion = _cursor.getString(_cursorIndexOfAppversion);
              final String _tmpSystemLanguage;
              _tmpSystemLanguage = _cursor.getString(_cursorIndexOfSystemLanguage);
              final String _tmpTag;
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
              final long _tmpTagTime;
              _tmpTagTime = _cursor.getLong(_cursorIndexOfTagTime);
              final String _tmpHardware;
              _tmpHardware = _cursor.getString(_cursorIndexOfHardware);
              final String _tmpSoftware;
              _tmpSoftware = _cursor.getString(_cursorIndexOfSoftware);
              final String _tmpBusinessData;
              _tmpBusinessData = _cursor.getString(_cursorIndexOfBusinessData);
              final String _tmpExtend;
              _tmpExtend = _cursor.getString(_cursorIndexOfExtend);
              final boolean _tmpRealTimeSend;
              final int _realTimeSendInt;
              _realTimeSendInt = _cursor.getInt(_cursorIndexOfRealTimeSend);
              _tmpRealTimeSend = _realTimeSendInt != 0;
              final boolean _tmpSendToServer;
              final int _sendToServerInt;
              _sendToServerInt = _cursor.getInt(_cursorIndexOfSendToServer);
              _tmpSendToServer = _sendToServerInt != 0;
              _item = new EventInfoEntity(_tmpBusinessId,_tmpMac,_tmpSn,_tmpTriggeringTime,_tmpPackageName,_tmpAppversion,_tmpSystemLanguage,_tmpTag,_tmpTagTime,_tmpHardware,_tmpSoftware,_tmpBusinessData,_tmpExtend,_tmpRealTimeSend,_tmpSendToServer);
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              _result.add(_item);
            }
            // As in the time query, success is marked only after the whole list is built, so an
            // exception during mapping ends the transaction without it.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the table's row count, then emits again after each change to EventInfoEntity.
   */
  @Override
  public Flowable<Integer> getCount() {
    final String _sql = "select count(*) from EventInfoEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // No arguments are bound, since the SQL has no placeholders; the query was acquired with zero
    // argument slots to match.
    return RxRoom.createFlowable(__db, true, new String[]{"EventInfoEntity"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final Integer _result;
            // The result is null when the cursor has no first row or its first column holds NULL;
            // otherwise it is the integer value of that column.
            if (_cursor.moveToFirst()) {
              if (_cursor.isNull(0)) {
                _result = null;
              } else {
                _result = _cursor.getInt(0);
              }
            } else {
              _result = null;
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns up to limit events with the given sendToServer flag inside an inclusive time window,
   * newest first.
   */
  @Override
  public Single<List<EventInfoEntity>> queryEventInfosByType(final int limit, final long startTime,
      final long endTime, final boolean sendToServer) {
    // The four placeholders are bound in textual order: the flag, the window start, the window
    // end, then the row limit.
    final String _sql = " SELECT * FROM EventInfoEntity WHERE sendToServer=? AND triggeringTime BETWEEN (?) AND (?) ORDER BY triggeringTime DESC LIMIT (?);";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    final int _sendToServerArg;
    // The flag is stored as 1 or 0, so the comparison only matches rows written by the insert
    // adapter in that form.
    _sendToServerArg = sendToServer ? 1 : 0;
    _statement.bindLong(_argIndex, _sendToServerArg);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    _argIndex = 4;
    // The limit is bound as an integer: a limit of 0 yields an empty list, while SQLite treats a
    // negative limit as no limit at all.
    _statement.bindLong(_argIndex, limit);
    // Unlike the Flowable reads, this Single runs the query once per subscription and does not
    // watch the table for later changes.
    return RxRoom.createSingle(new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.getColumnIndexOrThrow(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.getColumnIndexOrThrow(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.getColumnIndexOrThrow(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.getColumnIndexOrThrow(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.getColumnIndexOrThrow(_cursor, "sendToServer");
            // DESC ordering with LIMIT means the rows kept are the newest ones: with limit 2 and
            // rows at times 10, 20 and 30, the list holds 30 then 20.
            final List<EventInfoEntity> _result = new ArrayList<EventInfoEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final EventInfoEntity _item;
              final int _tmpBusinessId;
              _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
              final String _tmpMac;
              _tmpMac = _cursor.getString(_cursorIndexOfMac);
              final String _tmpSn;
              _tmpSn = _cursor.getString(_cursorIndexOfSn);
              final long _tmpTriggeringTime;
              _tmpTriggeringTime = _cursor.getLong(_cursorIndexOfTriggeringTime);
              final String _tmpPackageName;
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
              final String _tmpAppversion;
              _tmpAppversion = _cursor.getString(_cursorIndexOfAppversion);
              final String _tmpSystemLanguage;
              _tmpSystemLanguage = _cursor.getString(_cursorIndexOfSystemLanguage);
              final String _tmpTag;
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
              final long _tmpTagTime;
              _tmpTagTime = _cursor.getLong(_cursorIndexOfTagTime);
              final String _tmpHardware;
              _tmpHardware = _cursor.getString(_cursorIndexOfHardware);
              final String _tmpSoftware;
              _tmpSoftware = _cursor.getString(_cursorIndexOfSoftware);
              final String _tmpBusinessData;
              _tmpBusinessData = _cursor.getString(_cursorIndexOfBusinessData);
              final String _tmpExtend;
              _tmpExtend = _cursor.getString(_cursorIndexOfExtend);
              final boolean _tmpRealTimeSend;
              final int _realTimeSendInt;
              _realTimeSendInt = _cursor.getInt(_cursorIndexOfRealTimeSend);
              _tmpRealTimeSend = _realTimeSendInt != 0;
              final boolean _tmpSendToServer;
              final int _sendToServerInt;
              _sendToServerInt = _cursor.getInt(_cursorIndexOfSendToServer);
              _tmpSendToServer = _sendToServerInt != 0;
              _item = new EventInfoEntity(_tmpBusinessId,_tmpMac,_tmpSn,_tmpTriggeringTime,_tmpPackageName,_tmpAppversion,_tmpSystemLanguage,_tmpTag,_tmpTagTime,_tmpHardware,_tmpSoftware,_tmpBusinessData,_tmpExtend,_tmpRealTimeSend,_tmpSendToServer);
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Each read builds its own RoomSQLiteQuery, so each callable releases only the statement it
      // captured.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
