/*
 * Implements AppDatabase on Room. createOpenHelper installs a RoomOpenHelper delegate that
 * creates, drops, validates and opens the EventInfoEntity table. eventInfoDao lazily builds one
 * EventInfoDao_Impl bound to this database. When the database opens, the delegate stores the
 * handle and starts the invalidation tracker, which watches only EventInfoEntity. The CREATE
 * statement, the column map in onValidateSchema and the version given to the delegate must all
 * agree with EventInfoEntity and the @Database version, or opening fails validation.
 */
package com.xyz.base.reporter.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.xyz.base.reporter.data.EventInfoDao;
import com.xyz.base.reporter.data.EventInfoDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 使用 annotation processor，Room 在编译时自动生成一个名为 AppDatabase_Impl 的实现类。
 * 通过调用来获取实现类的数据库实例Room#databaseBuilder() or Room#inMemoryDatabaseBuilder()
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Written once under the lock and read without it. It is volatile so a thread taking the fast
     * path sees a fully constructed DAO.
     */
    private volatile EventInfoDao eventInfoDao;

    /**
     * Double-checked lazy init: returns the same EventInfoDao_Impl on every call after the first,
     * even when several threads call it at once.
     */
    @Override
    public EventInfoDao eventInfoDao() {
        if (eventInfoDao != null) {
            return eventInfoDao;
        } else {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a DAO.
            synchronized (this) {
                if (eventInfoDao == null) {
                    eventInfoDao = new EventInfoDao_Impl(this);
                }
                return eventInfoDao;
            }
        }
    }

    /**
     * 这里创建了RoomOpenHelper，这是Room中的一个辅助类，扮演了SQLiteOpenHelper的角色。RoomOpenHelper内部维护了一个数据库版本信息，并管理了数据库表的更新和重新创建过程。
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The 5 passed to Delegate must equal the @Database version. RoomOpenHelper also gets two
        // hash strings after the delegate. The first is the same value createAllTables writes into
        // room_master_table, and the helper checks the stored hash against it when opening.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column is NOT NULL, so each insert must supply all sixteen values. id is
                // AUTOINCREMENT, so SQLite assigns it when inserting.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `EventInfoEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `businessId` INTEGER NOT NULL, `mac` TEXT NOT NULL, `sn` TEXT NOT NULL, `triggeringTime` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `appversion` TEXT NOT NULL, `systemLanguage` TEXT NOT NULL, `tag` TEXT NOT NULL, `tagTime` INTEGER NOT NULL, `hardware` TEXT NOT NULL, `software` TEXT NOT NULL, `businessData` TEXT NOT NULL, `extend` TEXT NOT NULL, `realTimeSend` INTEGER NOT NULL, `sendToServer` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one identity row, even if this runs again on an
                // existing table.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8828b0135e9d844c1a631b7da725a156')");
            }

            // Used for destructive migration. After the table is dropped, each registered callback
            // gets onDestructiveMigration.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `EventInfoEntity`");
                // mCallbacks is null when the builder registered no callbacks, so each loop over
                // it is guarded.
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Runs only for a freshly created database, after the tables exist, and forwards
                // the event to the builder's callbacks.
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs on every open.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored and the tracker initialised before any user onOpen
                // callback, so those callbacks already see a working database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Triggers are removed before migration steps run. This keeps old sync triggers from
            // firing on tables that are being changed.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Capacity 16 matches the 16 columns below.
                final HashMap<String, TableInfo.Column> _columnsEventInfoEntity = new HashMap<String, TableInfo.Column>(16);
                // The fourth argument is the primary-key position. Only id has 1, so it is the
                // single key column. Every column is marked not null.
                _columnsEventInfoEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsEventInfoEntity.put("businessId", new TableInfo.Column("businessId", "INTEGER", true, 0, null, 1));
                _columnsEventInfoEntity.put("mac", new TableInfo.Column("mac", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("sn", new TableInfo.Column("sn", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("triggeringTime", new TableInfo.Column("triggeringTime", "INTEGER", true, 0, null, 1));
                _columnsEventInfoEntity.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("appversion", new TableInfo.Column("appversion", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("systemLanguage", new TableInfo.Column("systemLanguage", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("tag", new TableInfo.Column("tag", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("tagTime", new TableInfo.Column("tagTime", "INTEGER", true, 0, null, 1));
                _columnsEventInfoEntity.put("hardware", new TableInfo.Column("hardware", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("software", new TableInfo.Column("software", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("businessData", new TableInfo.Column("businessData", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("extend", new TableInfo.Column("extend", "TEXT", true, 0, null, 1));
                _columnsEventInfoEntity.put("realTimeSend", new TableInfo.Column("realTimeSend", "INTEGER", true, 0, null, 1));
                _columnsEventInfoEntity.put("sendToServer", new TableInfo.Column("sendToServer", "INTEGER", true, 0, null, 1));
                // Empty sets: the table is expected to have no foreign keys and no indices.
                final HashSet<TableInfo.ForeignKey> _foreignKeysEventInfoEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEventInfoEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEventInfoEntity = new TableInfo("EventInfoEntity", _columnsEventInfoEntity, _foreignKeysEventInfoEntity, _indicesEventInfoEntity);
                // Reads the actual schema of EventInfoEntity from the open database, to compare
                // with the expected description above.
                final TableInfo _existingEventInfoEntity = TableInfo.read(_db, "EventInfoEntity");
                // Any difference in the table read back returns a failed result, and the helper
                // refuses to open the database with this Expected/Found text.
                if (!_infoEventInfoEntity.equals(_existingEventInfoEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "EventInfoEntity(com.xyz.base.reporter.model.EventInfoEntity).\n"
                            + " Expected:\n" + _infoEventInfoEntity + "\n"
                            + " Found:\n" + _existingEventInfoEntity);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "8828b0135e9d844c1a631b7da725a156", "4d3572186209a6693ef98b7f82f42b62");
        // The delegate-backed helper is the callback, so create, open and migration events from
        // SQLite all go through the methods above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback).build();
        // The factory from the builder picks the SQLite implementation. This method only builds
        // the configuration.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Deletes every row but keeps the table and its schema.
     */
    @Override
    public void clearAllTables() {
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            // The DELETE runs inside a Room transaction. If it throws, setTransactionSuccessful is
            // skipped and endTransaction in finally rolls it back.
            beginTransaction();
            _db.execSQL("DELETE FROM `EventInfoEntity`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * No shadow tables and no views are mapped, so only changes to EventInfoEntity notify
     * observers.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EventInfoEntity");
    }
}
