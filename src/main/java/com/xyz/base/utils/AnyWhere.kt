package com.xyz.base.utils

import android.content.Context

/** One text value stored under [name]; null when it was never written */
class AnyWhere(context: Context, private val name: String) {
    private val prefs = context.applicationContext.getSharedPreferences("anywhere", Context.MODE_PRIVATE)

    var value2: String?
        get() = prefs.getString(name, null)
        set(value) {
            prefs.edit().putString(name, value).apply()
        }
}
