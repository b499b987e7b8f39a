/*
 * Tells whether a view lies anywhere beneath a ViewGroup by walking its parent chain. A null
 * argument gives false, and the view is never compared with itself.
 */
package com.callara.vlive.utils

import android.view.View
import android.view.ViewGroup

object ViewHelper {
    fun hasAncestor(view: View?, ancestor: ViewGroup?): Boolean {
        if (view == null || ancestor == null) {
            return false
        }
        var parent = view.parent
        while (parent != null) {
            if (parent == ancestor) {
                return true
            }
            parent = parent.parent
        }
        return false
    }
}
