/*
 * Room data access for EPG programmes: it inserts or replaces rows, deletes a channel's rows
 * created at or before a cut-off time, and loads that channel's rows created at or after a time as
 * an RxJava `Single`.
 */
package com.callara.vlive.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.callara.vlive.bean.epg.EpgProgram
import io.reactivex.Single

@Dao
interface EpgDAO {

    /**
     * With equal bounds, a row whose `createTime` equals `time` is matched by both the delete and
     * the load query.
     */
    @Query("DELETE FROM EPG WHERE RawId=:channelId and createTime<=:time")
    fun deleteExpiredPrograms(channelId: Int, time: Long);

    /**
     * A programme with the same (rawId, start) replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPrograms(programs: List<EpgProgram>);

    @Query("SELECT * FROM EPG WHERE RawId=:channelId and createTime>=:time")
    fun loadEpgPrograms(channelId: Int, time: Long): Single<List<EpgProgram>>

}
