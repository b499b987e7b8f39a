/*
 * Binds a display-name element's text; no lang attribute is mapped, and parsing stays strict.
 */
package com.callara.vlive.bean.epg.xml

import java.io.Serializable
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "display-name")
data class DisplayName @JvmOverloads constructor(
    @field:Text
    var text: String? = null,
) : Serializable
