/*
 * Looks up the receiver as a string resource id, applying format args only when given.
 */
package com.xyz.base.utils.kt

import android.content.Context

fun Int.getFormattedString(context: Context, vararg args: Any): String {
    return if (args.isEmpty()) context.resources.getString(this) else context.resources.getString(
        this, *args
    )
}
