/*
 * Declares the Room queries on the EventInfoEntity table that EventInfoModel uses to insert,
 * count, read and purge stored report events. Inserts and deletes are plain calls that run on the
 * calling thread. Reads return RxJava Flowable or Single streams that Room runs on subscription,
 * and the Flowable ones emit again whenever the table changes.
 */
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
     * Emits every row with the given realTimeSend flag, and emits the full list again after each
     * change to the table.
     */
    @Query("Select * from EVENTINFOENTITY where realTimeSend=:realTimeSend ")
    @Transaction
    fun queryEventInfosFlow(realTimeSend: Boolean): Flowable<List<EventInfoEntity>>

    /**
     * Both time bounds are inclusive; at most limit rows, newest first.
     */
    @Query(" SELECT * FROM EventInfoEntity WHERE sendToServer=:sendToServer AND triggeringTime BETWEEN (:startTime) AND (:endTime) ORDER BY triggeringTime DESC LIMIT (:limit);")
    @Transaction
    fun queryEventInfosByType(limit: Int,
                              startTime: Long, endTime: Long, sendToServer: Boolean): Single<List<EventInfoEntity>>

    /**
     * Unlike queryEventInfosByType, this has no row limit and filters by businessId rather than
     * sendToServer; both bounds are inclusive and the newest rows come first.
     */
    @Query("SELECT * FROM EVENTINFOENTITY where  businessId=:businessId and triggeringTime BETWEEN :startTime AND :endTime  Order by triggeringTime DESC")
    @Transaction
    fun queryEventInfosByTime(startTime: Long, endTime: Long, businessId: Int): Single<List<EventInfoEntity>>

    /**
     * Room matches rows by their primary key id, so the entities passed in should be ones read
     * back from the table.
     */
    @Delete
    fun deleteEventInfos(users: List<EventInfoEntity>)

    /**
     * Counts every row whatever its flags.
     */
    @Query("select count(*) from EventInfoEntity")
    @Transaction
    fun getCount(): Flowable<Int>

    /**
     * Deletes every row triggered before time.
     */
    @Query("delete from EventInfoEntity where EventInfoEntity.triggeringTime <:time")
    @Transaction
    fun deleteEventInfoById(time: Long)
}
