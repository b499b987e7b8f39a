/*
 * Room converter that stores a `List<ProgramUrl>` as a single Gson JSON string column and reads it
 * back.
 */
package com.callara.vlive.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callara.vlive.bean.epg.ProgramUrl

class ProgramUrlTypeConverter {

    private var gson = Gson()

    @TypeConverter
    fun serializeUrls(someObjects: List<ProgramUrl>): String {
        return gson.toJson(someObjects)
    }

    @TypeConverter
    fun stringToSomeObjectList(data: String?): List<ProgramUrl> {
        // A null column reads back as an empty list.
        if (data == null) {
            return emptyList()
        }
        // The anonymous `TypeToken` subclass keeps the generic type, so Gson builds `ProgramUrl`
        // elements rather than untyped maps.
        val listType = object : TypeToken<List<ProgramUrl>>() {

        }.type
        return gson.fromJson(data, listType)
    }

}
