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
 * inside c/t/g with g in a finally, and each read wraps a cursor that is closed before g runs.
 */
public final class EventInfoDao_Impl implements EventInfoDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert. The SQL text and the binding order in its g
   * must agree column for column.
   */
  private final EntityInsertionAdapter<EventInfoEntity> __insertionAdapterOfEventInfoEntity;

  private final EntityDeletionOrUpdateAdapter<EventInfoEntity> __deletionAdapterOfEventInfoEntity;

  /**
   * Shared statement for the time-based delete. It is taken with a() and always handed back with
   * f() in a finally, even when the delete throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTime;

  public EventInfoDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfEventInfoEntity = new EntityInsertionAdapter<EventInfoEntity>(database) {
      @Override
      public String d() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid instead of
        // storing 0. Any other id is inserted as given, and OR ABORT makes a duplicate id fail the
        // insert and roll that statement back.
        return "INSERT OR ABORT INTO `EventInfoEntity` (`id`,`businessId`,`mac`,`sn`,`triggeringTime`,`packageName`,`appversion`,`systemLanguage`,`tag`,`tagTime`,`hardware`,`software`,`businessData`,`extend`,`realTimeSend`,`sendToServer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, EventInfoEntity entity
          ) {
        // Placeholder indexes are 1-based and follow the column list above. Column 1 is id, 2 is
        // businessId and so on up to 16 for sendToServer, so adding or reordering a column means
        // renumbering every call below.
        stmt.M(1, entity.getId());
        stmt.M(2, entity.getBusinessId());
        // Only reference-typed fields need a null branch. The int, long and boolean columns always
        // bind a value.
        if (entity.getMac() == null) {
          stmt.n0(3);
        } else {
          stmt.l(3, entity.getMac());
        }
        if (entity.getSn() == null) {
          stmt.n0(4);
        } else {
          stmt.l(4, entity.getSn());
        }
        stmt.M(5, entity.getTriggeringTime());
        if (entity.getPackageName() == null) {
          stmt.n0(6);
        } else {
          stmt.l(6, entity.getPackageName());
        }
        if (entity.getAppversion() == null) {
          stmt.n0(7);
        } else {
          stmt.l(7, entity.getAppversion());
        }
        if (entity.getSystemLanguage() == null) {
          stmt.n0(8);
        } else {
          stmt.l(8, entity.getSystemLanguage());
        }
        if (entity.getTag() == null) {
          stmt.n0(9);
        } else {
          stmt.l(9, entity.getTag());
        }
        stmt.M(10, entity.getTagTime());
        if (entity.getHardware() == null) {
          stmt.n0(11);
        } else {
          stmt.l(11, entity.getHardware());
        }
        if (entity.getSoftware() == null) {
          stmt.n0(12);
        } else {
          stmt.l(12, entity.getSoftware());
        }
        if (entity.getBusinessData() == null) {
          stmt.n0(13);
        } else {
          stmt.l(13, entity.getBusinessData());
        }
        if (entity.getExtend() == null) {
          stmt.n0(14);
        } else {
          stmt.l(14, entity.getExtend());
        }
        final int _realTimeSendInt;
        // Booleans are stored as 1 or 0. The readers below treat any nonzero value as true, so
        // rows written elsewhere with, say, 2 still read back as true.
        _realTimeSendInt = entity.getRealTimeSend() ? 1 : 0;
        stmt.M(15, _realTimeSendInt);
        final int _sendToServerInt;
        _sendToServerInt = entity.getSendToServer() ? 1 : 0;
        stmt.M(16, _sendToServerInt);
      }
    };
    this.__deletionAdapterOfEventInfoEntity = new EntityDeletionOrUpdateAdapter<EventInfoEntity>(database) {
      @Override
      public String d() {
        // Deletion matches on id alone. An entity whose id was never set (still 0) matches no row
        // unless a row was stored with id 0.
        return "DELETE FROM `EventInfoEntity` WHERE `id` = ?";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, EventInfoEntity entity
          ) {
        stmt.M(1, entity.getId());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String d() {
        final String _query = "DELETE FROM EventInfoEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTime = new SharedSQLiteStatement(database) {
      @Override
      public String d() {
        // Strictly less than: a row whose triggeringTime equals the argument is kept. With time =
        // 1000, rows at 999 go and rows at 1000 stay.
        final String _query = "delete from EventInfoEntity where EventInfoEntity.triggeringTime <?";
        return _query;
      }
    };
  }

  @Override
  public void insertEventInfo(final EventInfoEntity eventInfoEntity) {
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfEventInfoEntity.i(eventInfoEntity);
      __db.t();
    } finally {
      __db.g();
    }
  }

  @Override
  public void deleteEventInfos(final List<? extends EventInfoEntity> macInfoEntities) {
    __db.b();
    __db.c();
    try {
      __deletionAdapterOfEventInfoEntity.h(macInfoEntities);
      __db.t();
    } finally {
      __db.g();
    }
  }

  /**
   * Despite the name, this removes every row whose triggeringTime is below the given value, not a
   * row with a matching id.
   */
  @Override
  public void deleteEventInfoById(final long time) {
    __db.b();
    // The argument is bound before c is entered, so the statement taken here is not covered by the
    // try. It is returned in the finally only once c has run.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTime.a();
    int _argIndex = 1;
    _stmt.M(_argIndex, time);
    __db.c();
    try {
      _stmt.q();
      __db.t();
    } finally {
      __db.g();
      // Runs after g so the shared statement is handed back even if q or t threw.
      __preparedStmtOfDeleteByTime.f(_stmt);
    }
  }

  @Override
  public Single<List<EventInfoEntity>> queryEventInfosByTime(final long startTime,
      final long endTime, final int businessId) {
    // SQLite identifiers ignore case, so EVENTINFOENTITY names the same table as EventInfoEntity.
    // BETWEEN includes both ends: startTime 1000 and endTime 2000 return rows at 1000 and at 2000,
    // newest first. If startTime exceeds endTime, the result is empty.
    final String _sql = "SELECT * FROM EVENTINFOENTITY where  businessId=? and triggeringTime BETWEEN ? AND ?  Order by triggeringTime DESC";
    // The 3 must match the number of ? placeholders in _sql. The binds below follow the
    // placeholder order: businessId first, then the two times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 3);
    int _argIndex = 1;
    _statement.M(_argIndex, businessId);
    _argIndex = 2;
    _statement.M(_argIndex, startTime);
    _argIndex = 3;
    _statement.M(_argIndex, endTime);
    return RxRoom.c(new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        __db.c();
        try {
          final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
          try {
            // Column positions are resolved by name once, before the row loop, so the order of
            // columns produced by SELECT * does not matter here.
            final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.b(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.b(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.b(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.b(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.b(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.b(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.b(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.b(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.b(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.b(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.b(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.b(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.b(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.b(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.b(_cursor, "sendToServer");
            // Sized from the cursor's row count, so no resizing happens while rows are added. An
            // empty result yields an empty list, never null.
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
              // The constructor takes every column except id. The id is read and applied
              // afterwards through setId, so the two steps must stay together.
              _item = new EventInfoEntity(_tmpBusinessId,_tmpMac,_tmpSn,_tmpTriggeringTime,_tmpPackageName,_tmpAppversion,_tmpSystemLanguage,_tmpTag,_tmpTagTime,_tmpHardware,_tmpSoftware,_tmpBusinessData,_tmpExtend,_tmpRealTimeSend,_tmpSendToServer);
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              _result.add(_item);
            }
            // t is reached only after every row has been read. If a read throws, the cursor is
            // still closed and g still runs.
            __db.t();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.g();
        }
      }

      // The statement is not released at the end of call(), so call() can run more than once with
      // the same bound arguments. It is released only when this Callable is finalized.
      @Override
      protected void finalize() {
        _statement.r();
      }
    });
  }

  @Override
  public Flowable<List<EventInfoEntity>> queryEventInfosFlow(final boolean realTimeSend) {
    // The flag is bound as 1 or 0, matching how realTimeSend is written on insert. Rows stored
    // with other nonzero values do not match true here.
    final String _sql = "Select * from EVENTINFOENTITY where realTimeSend=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 1);
    int _argIndex = 1;
    final int _realTimeSendArg;
    _realTimeSendArg = realTimeSend ? 1 : 0;
    _statement.M(_argIndex, _realTimeSendArg);
    // The table name passed here is spelled in upper case while other calls use EventInfoEntity.
    // In SQL the two name the same table.
    return RxRoom.a(__db, true, new String[]{"EVENTINFOENTITY"}, new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        __db.c();
        try {
          final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.b(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.b(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.b(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.b(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.b(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.b(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.b(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.b(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.b(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.b(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.b(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.b(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.b(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.b(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.b(_cursor, "sendToServer");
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
            __db.t();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.g();
        }
      }

      @Override
      protected void finalize() {
        _statement.r();
      }
    });
  }

  @Override
  public Flowable<Integer> getCount() {
    // count(*) always yields exactly one row. The null branches below cover a cursor with no row
    // or a NULL first column.
    final String _sql = "select count(*) from EventInfoEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 0);
    return RxRoom.a(__db, true, new String[]{"EventInfoEntity"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.c();
        try {
          final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
          try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
              if (_cursor.isNull(0)) {
                _result = null;
              } else {
                _result = _cursor.getInt(0);
              }
            } else {
              _result = null;
            }
            __db.t();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.g();
        }
      }

      @Override
      protected void finalize() {
        _statement.r();
      }
    });
  }

  @Override
  public Single<List<EventInfoEntity>> queryEventInfosByType(final int limit, final long startTime,
      final long endTime, final boolean sendToServer) {
    // The placeholders bind in this order: sendToServer, startTime, endTime, limit. The time range
    // includes both ends, and rows come back newest first. SQLite treats a negative LIMIT as no
    // limit, so limit = -1 returns every matching row, and limit = 0 returns none.
    final String _sql = " SELECT * FROM EventInfoEntity WHERE sendToServer=? AND triggeringTime BETWEEN (?) AND (?) ORDER BY triggeringTime DESC LIMIT (?);";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 4);
    int _argIndex = 1;
    final int _sendToServerArg;
    // Bound as 1 or 0 to match how sendToServer is stored on insert.
    _sendToServerArg = sendToServer ? 1 : 0;
    _statement.M(_argIndex, _sendToServerArg);
    _argIndex = 2;
    _statement.M(_argIndex, startTime);
    _argIndex = 3;
    _statement.M(_argIndex, endTime);
    _argIndex = 4;
    _statement.M(_argIndex, limit);
    return RxRoom.c(new Callable<List<EventInfoEntity>>() {
      @Override
      public List<EventInfoEntity> call() throws Exception {
        __db.c();
        try {
          final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
            final int _cursorIndexOfBusinessId = CursorUtil.b(_cursor, "businessId");
            final int _cursorIndexOfMac = CursorUtil.b(_cursor, "mac");
            final int _cursorIndexOfSn = CursorUtil.b(_cursor, "sn");
            final int _cursorIndexOfTriggeringTime = CursorUtil.b(_cursor, "triggeringTime");
            final int _cursorIndexOfPackageName = CursorUtil.b(_cursor, "packageName");
            final int _cursorIndexOfAppversion = CursorUtil.b(_cursor, "appversion");
            final int _cursorIndexOfSystemLanguage = CursorUtil.b(_cursor, "systemLanguage");
            final int _cursorIndexOfTag = CursorUtil.b(_cursor, "tag");
            final int _cursorIndexOfTagTime = CursorUtil.b(_cursor, "tagTime");
            final int _cursorIndexOfHardware = CursorUtil.b(_cursor, "hardware");
            final int _cursorIndexOfSoftware = CursorUtil.b(_cursor, "software");
            final int _cursorIndexOfBusinessData = CursorUtil.b(_cursor, "businessData");
            final int _cursorIndexOfExtend = CursorUtil.b(_cursor, "extend");
            final int _cursorIndexOfRealTimeSend = CursorUtil.b(_cursor, "realTimeSend");
            final int _cursorIndexOfSendToServer = CursorUtil.b(_cursor, "sendToServer");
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
            __db.t();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.g();
        }
      }

      @Override
      protected void finalize() {
        _statement.r();
      }
    });
  }
}
