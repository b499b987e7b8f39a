package com.xyz.base.reporter.data

import com.xyz.base.reporter.db.AppDatabase
import com.xyz.base.reporter.model.EventInfoEntity

import io.reactivex.Flowable
import io.reactivex.Single

open class EventInfoModel {

    /**
     * The insert runs only on subscription. Any failure is printed and emitted as false instead of
     * as an error.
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

    fun getCount2(appDatabase: AppDatabase): Flowable<Int> {
        val eventInfoDao = appDatabase.eventInfoDao()
        return eventInfoDao.getCount()
    }

    /**
     * Emits true once the delete call returns, even if no row had that id. Errors become false.
     */
    fun deleteEventInfos(appDatabase: AppDatabase, id: Long): Single<Boolean> {
        return Single.create<Boolean>{ add ->
            val eventInfoDao = appDatabase.eventInfoDao()
            eventInfoDao.deleteEventInfoById(id)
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
     * Always asks for rows with sendToServer true, within exclusive time bounds.
     */
    fun queryEventInfosByType(appDatabase: AppDatabase, businessId: Int,
                              startTime: Long, endTime: Long): Single<List<EventInfoEntity>> {
        val eventInfoDao = appDatabase.eventInfoDao()
        return eventInfoDao.queryEventInfosByType(businessId, startTime, endTime, true)
    }

}
