/*
 * Builds the settings, play and common config objects from JSON files under the assets' config
 * folder and keeps them in this singleton. init first builds every object from main.json, then
 * merges in any device-<id>.json whose id matches the device info string. Each step catches and
 * prints its own errors, so a missing or broken file leaves earlier values, or null, in place.
 */
package com.callara.vlive.config

import android.content.Context
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.L
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object LocalConfigManager {
    @Volatile
    @JvmStatic
    var settingConfig: SettingConfig? = null
        private set

    @Volatile
    @JvmStatic
    var playSetting: PlaySetting? = null
        private set

    @Volatile
    private var commonConfig: CommonConfig? = null

    /**
     * Joins the file's lines without separators and parses the result as one JSON object; any
     * failure, from a missing file to malformed JSON, is printed and yields null.
     */
    private fun readConfigFile(context: Context, fileName: String): JSONObject? =
        try {
            val inputStream =
                context.assets.open("config/${fileName}")
            BufferedReader(InputStreamReader(inputStream)).use { reader ->
            var line: String?
            val sb = StringBuilder()
            line = reader.readLine()
            while (line != null) {
                sb.append(line)
                sb.trimToSize()
                line = reader.readLine()
            }
            JSONObject(sb.toString())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

    private fun loadMainConfig(context: Context) {
        try {
            val json = readConfigFile(context, "main.json")
            val settings: JSONObject? = JsonHelper.getValue(json, null, "settings")
            val play: JSONObject? = JsonHelper.getValue(json, null, "play")
            val common: JSONObject? = JsonHelper.getValue(json, null, "common")
            val valMap: JSONObject? = JsonHelper.getValue(json, null, "val_map")
            // The val_map section is copied into a plain map and handed to all three config
            // objects, so its entries can extend or replace their value tables.
            val valMapping = hashMapOf<Any,Any>()
            valMap?.keys()?.forEach{
                valMapping[it] = valMap[it]
            }
            settingConfig = SettingConfig(settings, valMapping)
            playSetting = PlaySetting(play, valMapping)
            commonConfig = CommonConfig(common,valMapping)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Only asset names that equal device-<id>.json once both parts are removed count, compared
     * ignoring case; e.g. device-ABC.json matches the id abc.
     */
    private fun loadDeviceConfigs(context: Context) {
        try {
            val uuid = SvcHelper.getDeviceInfo()
            L.s("uuid: %s",uuid)
            context.assets.list("config")?.forEach {
                if (it.startsWith("device-")) {
                    if (it.replace("device-", "")
                            .replace(".json", "")
                            .equals(uuid, true)
                    ) {
                        // An error in one matching file is printed here and does not stop the scan
                        // of the remaining files.
                        try {
                            val json = readConfigFile(context, it)
                            val settings: JSONObject? = JsonHelper.getValue(json, null, "settings")
                            val play: JSONObject? = JsonHelper.getValue(json, null, "play")
                            val common: JSONObject? = JsonHelper.getValue(json, null, "common")
                            val valMap: JSONObject? = JsonHelper.getValue(json, null, "val_map")
                            val valMapping = hashMapOf<Any,Any>()
                            valMap?.keys()?.forEach{
                                valMapping[it] = valMap[it]
                            }
                            // If main.json failed and these objects are null, the calls do
                            // nothing, so a device file can only refine values that already exist.
                            settingConfig?.applyJson(settings, valMapping)
                            playSetting?.apply(play, valMapping)
                            commonConfig?.load(common, valMapping)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The order matters: the device overlay needs the objects that loadMainConfig creates.
     */
    fun init(context: Context) {
        loadMainConfig(context)
        loadDeviceConfigs(context)
    }
}
