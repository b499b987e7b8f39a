/*
 * Declares the Room database with one EventInfoEntity table at schema version 5, and exposes its
 * DAO through eventInfoDao.
 */
package com.xyz.base.reporter.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.xyz.base.reporter.data.EventInfoDao;
import com.xyz.base.reporter.model.EventInfoEntity;

@Database(entities = { EventInfoEntity.class }, version = 5)
public abstract class AppDatabase extends RoomDatabase {

    public abstract EventInfoDao eventInfoDao();
}
