/*
 * Implements the Room database for a single epg table at schema version 3. The open helper
 * delegate creates, drops and validates that table and forwards lifecycle events to the registered
 * callbacks. The database also sets up an invalidation tracker for epg, can clear all data, and
 * hands out one lazily created EpgDAO shared by all callers.
 */
package com.callara.vlive.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class VliveDatabase_Impl extends VliveDatabase {

    /**
     * volatile so the unlocked first check in epgDao sees a fully constructed DAO that was
     * published by another thread.
     */
    private volatile EpgDAO epgDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The composite key (rawId, start) is what lets INSERT OR REPLACE in the DAO
                // overwrite a program; id is not part of the key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `epg` (`id` INTEGER NOT NULL, `rawId` INTEGER NOT NULL, `name` TEXT, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `desc` TEXT, `createTime` INTEGER NOT NULL, `urls` TEXT, `tvNo` TEXT, `type` INTEGER NOT NULL, PRIMARY KEY(`rawId`, `start`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash stored here is the same one passed as the identity hash below, so the
                // two strings must change together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2cad4a3c244a9320396091bf2950cac1')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `epg`");
                // Callbacks hear of a destructive migration only after the epg table has been
                // dropped.
                if (VliveDatabase_Impl.this.mCallbacks != null) {
                    int _size = VliveDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) VliveDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (VliveDatabase_Impl.this.mCallbacks != null) {
                    int _size = VliveDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) VliveDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is assigned and the invalidation tracker is initialized before the
                // callbacks run, so callbacks see an opened, tracked database.
                VliveDatabase_Impl.this.mDatabase = _db;
                VliveDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (VliveDatabase_Impl.this.mCallbacks != null) {
                    int _size = VliveDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) VliveDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The fourth argument is the position in the primary key: rawId is 1, start is 2
                // and the rest are 0, matching PRIMARY KEY(rawId, start). Any difference from the
                // real table fails validation, and the message shows both descriptions.
                HashMap<String, TableInfo.Column> _columnsEpg = new HashMap<>(10);
                _columnsEpg.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
                _columnsEpg.put("rawId", new TableInfo.Column("rawId", "INTEGER", true, 1, null, 1));
                _columnsEpg.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsEpg.put("start", new TableInfo.Column("start", "INTEGER", true, 2, null, 1));
                _columnsEpg.put("end", new TableInfo.Column("end", "INTEGER", true, 0, null, 1));
                _columnsEpg.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, 1));
                _columnsEpg.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                _columnsEpg.put("urls", new TableInfo.Column("urls", "TEXT", false, 0, null, 1));
                _columnsEpg.put("tvNo", new TableInfo.Column("tvNo", "TEXT", false, 0, null, 1));
                _columnsEpg.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysEpg = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesEpg = new HashSet<>(0);
                TableInfo _infoEpg = new TableInfo("epg", _columnsEpg, _foreignKeysEpg, _indicesEpg);
                TableInfo _existingEpg = TableInfo.read(_db, "epg");
                if (!_infoEpg.equals(_existingEpg)) {
                    return new RoomOpenHelper.ValidationResult(false, "epg(com.callara.vlive.bean.epg.EpgProgram).\n Expected:\n" + _infoEpg + "\n Found:\n" + _existingEpg);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "2cad4a3c244a9320396091bf2950cac1", "c3bf838c4d429debad13f6f0ce28b332");
        // The helper config uses the configured database name and registers the Room open helper
        // as its callback, which drives create, migrate and open.
        SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfig.name(configuration.name);
        _sqliteConfig.callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no views or shadow tables; only epg is observed for changes.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "epg");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction. Afterwards a full WAL checkpoint runs, and VACUUM
            // runs only when no outer transaction is still open, because SQLite rejects VACUUM
            // inside a transaction.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `epg`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EpgDAO epgDao() {
        EpgDAO epgDao;
        // A fast path without the lock; the check is repeated inside the synchronized block so
        // that concurrent first calls create only one EpgDAO_Impl.
        if (this.epgDao != null) {
            return this.epgDao;
        }
        synchronized (this) {
            if (this.epgDao == null) {
                this.epgDao = new EpgDAO_Impl(this);
            }
            epgDao = this.epgDao;
        }
        return epgDao;
    }
}
