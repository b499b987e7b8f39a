/*
 * Immutable serializable value; equals, hashCode and copy compare c, p and t.
 */
package com.xyz.base.service.live.bean

import java.io.Serializable

data class ScreenBean(
    val c: String?,
    val p: String?,
    val t: List<List<Long>>
):Serializable
