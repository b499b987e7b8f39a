/*
 * Reads values from nested org.json objects by a path of keys. Every key except the last selects a
 * nested object, and the last key picks the value or string array. Any exception along the way,
 * such as a missing key or a non-object step, makes the method return the caller's default. An
 * empty key list returns the default unchanged.
 */
package com.callara.vlive.config;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    public static  String[] getStringArray(JSONObject json, String[] defValue, String... keys) {
        try {
            for (int i = 0; i < keys.length; i++) {
                if (i == keys.length - 1) {
                    JSONArray array = json.getJSONArray(keys[i]);
                    defValue = new String[array.length()];

                    for (int j = 0; j < array.length(); j++) {
                        defValue[j] = array.getString(j);
                    }
                } else {
                    json = (JSONObject) json.getJSONObject(keys[i]);
                }
            }

            return defValue;
        } catch (Throwable e) {

        }

        return defValue;
    }

    public static <T extends Object> T getValue(JSONObject json, T defValue, String... keys) {
        try {

            for (int i = 0; i < keys.length; i++) {
                if (i == keys.length - 1) {
                    // The cast is unchecked because of erasure, so a value of the wrong type is
                    // not caught here; it fails later, where the caller uses the result as T.
                    return (T) json.get(keys[i]);
                } else {
                    json = (JSONObject) json.getJSONObject(keys[i]);
                }
            }

            return defValue;
        } catch (Throwable e) {

        }

        return defValue;
    }
}
