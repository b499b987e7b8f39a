/*
 * Maps a category element's lang attribute and text, which BrLiveEpgHandler builds by appending
 * chunks.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "category", strict = false)
data class Category @JvmOverloads constructor(
    @field:Attribute(name = "lang") var lang: String? = null,
    @field:Text var text: String? = null
) : Serializable
