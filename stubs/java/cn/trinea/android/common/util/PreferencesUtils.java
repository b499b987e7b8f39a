/* Stand-in for trinea android-common's PreferencesUtils (not served by Maven Central): the getters
 * and setters that NetworkTestPromptWindow calls, over one SharedPreferences file. A key never set
 * reads as -1. */
package cn.trinea.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesUtils {
    public static final String PREFERENCE_NAME = "trinea_preferences";

    private PreferencesUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, -1);
    }

    public static boolean putInt(Context context, String key, int value) {
        return prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, -1L);
    }

    public static boolean putLong(Context context, String key, long value) {
        return prefs(context).edit().putLong(key, value).commit();
    }
}
