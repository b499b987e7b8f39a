package com.xyz.base.reporter.model

import android.text.TextUtils

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

/**
 * report event
 */
@Entity
class EventInfoEntity(/**
                      * 业务id
                      */
    var businessId: Int,
    /**
     * mac
     */
    var mac: String,
    var sn: String,

    /**
     * 事件发生时间
     */
    var triggeringTime: Long,

    /**
     * package name of current page
     */
    var packageName: String,
    /**
     * versionName
     */
    var appversion: String,
    /**
     * system language
     */
    var systemLanguage: String,
    /**
     * event action tag
     */
    var tag: String,
    /**
     * event tag occurs millis
     */
    var tagTime: Long,

    var hardware: String,
    var software: String,
    /**
     * event business data
     */
    var businessData: String,
    /**
     * extend
     */
    extend: String,
    var realTimeSend: Boolean = false,
    sendToServer: Boolean = true) : Serializable {
    /**
     * An id of 0 tells Room to generate a new key when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var extend: String = ""
    var sendToServer: Boolean = sendToServer

    /**
     * The fields come in a fixed order, with hardware and software placed before tag, and extend
     * is appended only when it is not empty; an empty extend gives twelve comma-separated fields.
     */
    override fun toString(): String {
        return "$businessId,$mac,$sn,$triggeringTime,$packageName" +
            ",$appversion,$systemLanguage,$hardware,$software,$tag,$tagTime,$businessData" +
            (if (TextUtils.isEmpty(extend)) "" else ",$extend")
    }

    companion object {
        private const val EXTEND_MAX_LENGTH = 2000
    }

    init {
        // For example, an extend of 2500 characters keeps only its first 2000, while shorter
        // strings are kept whole.
        this.extend =
            if (extend.length > EXTEND_MAX_LENGTH) extend.substring(0, EXTEND_MAX_LENGTH) else extend
    }
}
