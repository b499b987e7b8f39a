/*
 * Defines the common read-only shape of an EPG program wrapped around a source bean of type T,
 * where start and end may throw ParseException.
 */
package com.callara.vlive.bean.epg

import java.io.Serializable
import java.text.ParseException

abstract class AbstractEpgProgram<T>(protected val bean: T) : Serializable {
    abstract val desc: String
    @get:Throws(ParseException::class)
    abstract val end: Long
    abstract val id: Int
    abstract val name: String
    @get:Throws(ParseException::class)
    abstract val start: Long
    abstract val urls: List<ProgramUrl>
    abstract val tvNo: String
}
