/*
 * Wraps EventInfoDao calls for a given AppDatabase so that callers receive RxJava streams. The
 * database is passed into each method rather than stored. Writes run inside Flowable or Single
 * bodies, and any error is turned into a printed stack trace plus a false result. Reads return the
 * DAO's streams unchanged, so their errors still reach the subscriber.
 */
package com.xyz.base.reporter.data

import com.xyz.base.reporter.db.AppDatabase
import com.xyz.base.reporter.model.EventInfoEntity

import io.reactivex.Flowable
import io.reactivex.Single

open class EventInfoModel {

    /**
     * The insert runs again on every subscription, so subscribing twice stores the event twice; a
     * successful insert emits a single true.
     */
    fun addEventInfo(appDatabase: AppDatabase, eventInfo: EventInfoEntity): Flowable<Boolean> {
        return Flowable.fromCallable{
            val eventInfoDao = appDatabase.eventInfoDao()
            eventInfoDao.insertEventInfo(eventInfo)
            true
        }.onErrorReturn { error ->
            error.printStackTrace()
            false
        }
    }

    fun getCount(appDatabase: AppDatabase): Flowable<Int> {
        val eventInfoDao = appDatabase.eventInfoDao()
        return eventInfoDao.getCount()
    }

    /**
     * Emits true once the delete call returns, even if no row was triggered before time. Errors
     * become false.
     */
    fun deleteEventInfos(appDatabase: AppDatabase, time: Long): Single<Boolean> {
        return Single.create<Boolean>{ add ->
            val eventInfoDao = appDatabase.eventInfoDao()
            eventInfoDao.deleteEventInfoById(time)
            add.onSuccess(true)
        }.onErrorReturn { error ->
            error.printStackTrace()
            false
        }
    }

    fun queryEventInfosByTime(appDatabase: AppDatabase, startTime: Long, endTime: Long, businessId: Int): Single<List<EventInfoEntity>> {
        val eventInfoDao = appDatabase.eventInfoDao()
        return eventInfoDao.queryEventInfosByTime(startTime, endTime, businessId)
    }

    /**
     * Always asks for at most limit rows with sendToServer true, within inclusive time bounds.
     */
    fun queryEventInfosByType(appDatabase: AppDatabase, limit: Int,
                              startTime: Long, endTime: Long): Single<List<EventInfoEntity>> {
        val eventInfoDao = appDatabase.eventInfoDao()
        return eventInfoDao.queryEventInfosByType(limit, startTime, endTime, true)
    }

}
