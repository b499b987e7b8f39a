/*
 * Room database with the EPG programme table, opened once as a process-wide singleton named
 * "vlive.db".
 */
package com.callara.vlive.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.callara.vlive.bean.epg.EpgProgram

@Database(entities = [EpgProgram::class], version = 3)
abstract class VliveDatabase : RoomDatabase() {

    companion object {
        private var instance: VliveDatabase? = null

        /**
         * Synchronized lazy init: only the first call builds the database, and later calls return
         * the same instance and ignore `context`.
         */
        @Synchronized
        fun getDatabase(context: Context?): VliveDatabase? {
            if (instance == null) {
                // `context!!` throws on the first call if it is null.
                val create = Room.databaseBuilder(context!!, VliveDatabase::class.java, "vlive.db")
                // When the schema version changes, Room drops and recreates the tables, so stored
                // EPG data is lost.
                create.fallbackToDestructiveMigration()
                // Queries may run on the main thread without Room throwing.
                create.allowMainThreadQueries()
                instance = create.build()
            }
            return instance
        }
    }

    abstract fun epgDao(): EpgDAO
}
