/*
 * Holds one programme element: start, stop and channel come from attributes, and title, sub-title,
 * desc and category are optional child elements, each with a lang attribute and text.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * strict = false lets Simple XML skip elements and attributes that are not mapped here.
 */
@Root(name = "programme", strict = false)
data class BrLiveEpgProgram @JvmOverloads constructor(
    @field:Attribute(name = "start") var start: String? = null,
    @field:Attribute(name = "stop") var stop: String? = null,
    @field:Attribute(name = "channel") var channel: String? = null,
    @field:Element(name = "title", required = false) var title: Title? = null,
    @field:Element(name = "sub-title", required = false) var subTitle: SubTitle? = null,
    @field:Element(name = "desc", required = false) var desc: Desc? = null,
    @field:Element(name = "category", required = false) var category: Category? = null
) : Serializable
