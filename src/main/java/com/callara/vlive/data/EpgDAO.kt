package com.callara.vlive.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.callara.vlive.bean.epg.EpgProgram
import io.reactivex.Single

@Dao
interface EpgDAO {

    @Query("")
    fun deleteExpiredPrograms(channelId: Int, time: Long);

    /**
     * Room's default conflict strategy aborts the whole list insert when a primary key is
     * duplicated.
     */
    @Insert
    fun insertPrograms(programs: List<EpgProgram>);

    @Query("")
    fun loadEpgPrograms(channelId: Int, time: Long): Single<List<EpgProgram>>

}
