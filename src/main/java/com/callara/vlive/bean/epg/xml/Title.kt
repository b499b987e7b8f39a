/*
 * Binds a title element's lang attribute and text body; strict = false lets Simple XML skip any
 * other attributes or children.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "title", strict = false)
data class Title @JvmOverloads constructor(
    @field:Attribute(name = "lang")
    var lang: String? = null,

    @field:Text
    var text: String? = null,
) : Serializable
