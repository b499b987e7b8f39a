/*
 * Maps the tv root of an EPG document, which holds one channel element and inline programme
 * elements, filled by Simple XML or BrLiveEpgHandler.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "tv", strict = false)
data class BrLiveEpg @JvmOverloads constructor(
    @field:Element(name = "channel")
    var channel: Channel?= null,
    @field:ElementList(entry = "programme", inline = true)
    var programmes: MutableList<BrLiveEpgProgram>? = null,
) : Serializable
