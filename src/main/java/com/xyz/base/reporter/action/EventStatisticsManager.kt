package com.xyz.base.reporter.action

import com.xyz.base.reporter.data.EventInfoModel
import com.xyz.base.reporter.listener.BatchDataChangeListener
import com.xyz.base.reporter.model.EventInfoEntity
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Stores events in the reporter's database and tells its listener the number of stored events
 * each time it changes. A silent event is kept for the local statistics only and never uploaded;
 * an event that is not a non-scene one is uploaded at once (see ReporterManager.monitor).
 */
class EventStatisticsManager {
    private val eventInfoModel = EventInfoModel()
    private var listener: BatchDataChangeListener? = null
    private var countDisposable: Disposable? = null

    fun setBatchDataChangeListener(listener: BatchDataChangeListener) {
        this.listener = listener
    }

    fun start() {
        countDisposable?.dispose()
        countDisposable = eventInfoModel.getCount(ReporterManager.appDB)
            .subscribeOn(Schedulers.io())
            .subscribe({ listener?.onBatchDataChanged(it) }, { it.printStackTrace() })
    }

    fun saveEvent(eventTypeId: Int, mac: String, sn: String, triggeringTime: Long, packageName: String,
                  appversion: String, systemLanguage: String, tag: String, tagTime: Long, hardware: String,
                  software: String, businessData: String, extend: String, silent: Boolean, isNonScene: Boolean) {
        val entity = EventInfoEntity(eventTypeId, mac, sn, triggeringTime, packageName, appversion,
            systemLanguage, tag, tagTime, hardware, software, businessData, extend,
            realTimeSend = !isNonScene, sendToServer = !silent)
        eventInfoModel.addEventInfo(ReporterManager.appDB, entity)
            .subscribeOn(Schedulers.io())
            .subscribe()
    }
}

/**
 * A batch of events as a JSON array of their rows (EventInfoEntity.toString, quotes stripped as
 * for a single event).
 */
fun List<EventInfoEntity>.toJsonString(): String =
    org.json.JSONArray(map { it.toString().replace("\"", "") }).toString()
