/*
 * Maps the channel element: an id attribute and display-name entries sitting inline inside it,
 * with no wrapper element.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "channel", strict = false)
data class Channel @JvmOverloads constructor(
    @field:Attribute(name = "id") var id: String? = null,
    @field:ElementList(entry = "display-name", inline = true) var displayNames: MutableList<DisplayName>? = null,
   ) : Serializable
