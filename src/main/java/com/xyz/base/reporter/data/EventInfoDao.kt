package com.xyz.base.reporter.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import com.xyz.base.reporter.model.EventInfoEntity

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface EventInfoDao {
    @Insert
    fun insertEventInfo(eventInfo: EventInfoEntity)

    /**
     * Room re-emits the full matching list each time the table changes.
     */
    @Query("SELECT * FROM event_info_table WHERE sendToServer =:uploadState ")
    @Transaction
    fun queryEventInfosFlow(uploadState: Boolean): Flowable<List<EventInfoEntity>>

    /**
     * Both time bounds are exclusive, so an event at exactly startTime or endTime is not returned.
     */
    @Query("SELECT * FROM event_info_table WHERE sendToServer =:uploadState and businessId =:businessId and triggeringTime > :startTime and triggeringTime < :endTime")
    @Transaction
    fun queryEventInfosByType(businessId: Int,
                              startTime: Long, endTime: Long, uploadState: Boolean): Single<List<EventInfoEntity>>

    @Query("SELECT * FROM event_info_table WHERE triggeringTime > :startTime and triggeringTime < :endTime and businessId =:businessId")
    @Transaction
    fun queryEventInfosByTime(startTime: Long, endTime: Long, businessId: Int): Single<List<EventInfoEntity>>

    @Delete
    fun deleteEventInfos(users: List<EventInfoEntity>)

    @Query("SELECT count(*) FROM event_info_table")
    @Transaction
    fun getCount(): Flowable<Int>

    /**
     * An id that matches no row deletes nothing and raises no error.
     */
    @Query("DELETE FROM event_info_table WHERE id =:id")
    @Transaction
    fun deleteEventInfoById(id: Long)
}
