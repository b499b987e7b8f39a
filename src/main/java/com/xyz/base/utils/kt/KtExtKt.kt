/*
 * Builds a map of locale keys to texts from a JSON string and picks the entry that best fits a
 * list of locales, with small collection, serialization and null helpers alongside. parseLocaleMap
 * builds the map, findLocaleValue tests one locale against it through ever looser key matches, and
 * findLocalizedString tries the locales in order. getLocalizedString and the helpers at the end
 * wrap that search with a fallback. The map is rebuilt on every call.
 */
package com.xyz.base.utils.kt

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale

/**
 * Stops at the first element for which block is true.
 */
inline fun <T> Iterable<T>.anyMatch(block: T.() -> Boolean): Boolean {
    return firstOrNull {
        it.block()
    } != null
}

/**
 * Uses Java object serialization, so writeObject throws if anything reachable from the receiver is
 * not serializable; the flush pushes buffered bytes into baos before they are read.
 */
@Synchronized
fun Serializable.toByteArray2(): ByteArray {
    val baos = ByteArrayOutputStream()
    val oos = ObjectOutputStream(baos)
    oos.writeObject(this)
    oos.flush()
    return baos.toByteArray()
}

fun findLocalizedString(
    localeStrArray: String?,
    defaultStr: String? = localeStrArray,
    vararg arrayOfLocales: Locale = listOf(
        Locale.getDefault(),
        Locale("en"),
        Locale("zh"),
        Locale("first")
    ).toTypedArray()
): String? {
    // Plain text that is neither a JSON array nor a JSON object gives an empty map, so nothing
    // matches and the result is defaultStr, which by default is the input itself.
    val localstringalllist = parseLocaleMap(localeStrArray)
    for (locale in arrayOfLocales) {
        // The "first" locale is a marker that returns the map's first value in insertion order (or the default for a plain text).
        if (locale.language == "first") {
            return localstringalllist.values.firstOrNull() ?: defaultStr
        }
        val check = findLocaleValue(localstringalllist, locale)
        // A stored literal "null" counts as missing, so the search moves on to the next locale.
        if (check != null && check != "null") {
            return check
        }
    }
    return defaultStr
}

/**
 * Locales given in lans replace the default list, so the "first" marker is absent and an unmatched
 * lookup falls back to defaultStr, then to "".
 */
fun getLocalizedString(localeStrArray: String?, defaultStr: String? = localeStrArray, vararg lans: String): String {
    val check = if (lans.isEmpty()) {
        findLocalizedString(localeStrArray, defaultStr)
    } else {
        findLocalizedString(localeStrArray, defaultStr, *lans.map { Locale(it) }.toTypedArray())
    }
    return check ?: (defaultStr ?: "")
}

fun Locale.languageWithCountry(): String {
    return language + (if (country.isBlank()) "" else "-$country")
}

/**
 * Each step runs only when the earlier ones found nothing. For keys en and pt-BR and locale pt,
 * the exact checks miss, the country checks can only match an empty key, and the startsWith step
 * returns the pt-BR text.
 */
private fun findLocaleValue(map: Map<String, String>, locale: Locale): String? {
    val all = map.toList()
    var check: Pair<String, String>? = null
    //检查完整的语言代码，例如pt-BR
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        check = all.firstOrNull { it.first.equals(locale.toLanguageTag(), true) }
    }
    //检查语言代码和国家代码，例如pt-BR
    if (check == null) {
        check = all.firstOrNull { it.first.equals(locale.languageWithCountry(), true) }
    }
    //检查国家代码
    if (check == null) {
        check = all.firstOrNull { it.first.equals(locale.country, true) }
    }
    //检查文字代码（Android 5.0以上支持）
    if (check == null) {
        check = all.firstOrNull { Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && locale.script.isNotBlank() && it.first.equals(locale.script, true) }
    }
    //检查语言代码
    if (check == null) {
        check = all.firstOrNull { it.first.equals(locale.language, true) }
    }
    //检查国家代码（endsWith）
    if (check == null) {
        check = all.firstOrNull { locale.country.isNotBlank() && it.first.endsWith(locale.country, true) }
    }
    //检查文字代码（包含）
    if (check == null) {
        check = all.firstOrNull { Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && locale.script.isNotBlank() && it.first.contains(locale.script, ignoreCase = true) }
    }
    //检查语言代码（startWith）
    if (check == null) {
        check = all.firstOrNull { locale.language.isNotBlank() && it.first.startsWith(locale.language, true) }
    }
//找不到可用字符串返回null
    return check?.second
}

/**
 * Accepts a JSON array of objects with locale and str fields, or a flat JSON object of locale to
 * text; both parses are tried, and one that fails adds nothing.
 */
private fun parseLocaleMap(localeStrArray: String?): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val array = try {
        JSONArray(localeStrArray)
    } catch (ex: Throwable) {
        JSONArray()
    }
    repeat(array.length()) {
        val obj = try {
            array.getJSONObject(it)
        } catch (ex: Throwable) {
            JSONObject()
        }
        // Elements that are not objects, or lack either field, are skipped.
        if (obj.has("locale") && obj.has("str")) {
            val strValue=obj.get("str")
            val localeKey=obj.getString("locale")
            // For a non-empty str array, an item with a bracketed part matching the first pattern
            // is stored under the locale key plus -hk, and one matching the second under -TW. Only
            // the first other item is stored under the bare key.
            if (strValue is JSONArray&&strValue.length()>0) {
                repeat(strValue.length()){
                    val item=strValue.get(it).toString()
                    if("([(\\[].*[港].*[)\\]])".toRegex().containsMatchIn(item)){
                        map["$localeKey-hk"]=item
                    }else if("([(\\[].*[台].*[)\\]])".toRegex().containsMatchIn(item)){
                        map["$localeKey-TW"]=item
                    }
                    else if(!map.containsKey(localeKey)){
                        map[localeKey]=item
                    }
                }
            } else {
                // An empty array or any other value is stored as its JSON text, so [] becomes the
                // string "[]".
                map[localeKey] = strValue.toString()
            }
        }
    }
    val jsonObject = try {
        JSONObject(localeStrArray)
    } catch (ex: Throwable) {
        JSONObject()
    }
    jsonObject.keys().forEach {
        jsonObject.get(it)?.toString()?.let { str ->
            map[it] = str
        }
    }

    return map
}


/**
 * Returns the first non-null result and calls block no further; null when every call returns null
 * or the receiver is empty.
 */
fun <T, R> Iterable<T>.returnFirstNotNull(block: (index: Int, T) -> R?): R? {
    forEachIndexed { index, element ->
        block(index, element)?.let {
            return it
        }
    }
    return null
}

inline fun Any?.isNotNull(): Boolean = this != null
inline fun Any?.isNull(): Boolean = this == null

/** The receiver or the first of [others] that is not blank; "" when all are blank */
fun String?.firstNonBlank(vararg others: String?): String =
    sequenceOf(this, *others).firstOrNull { !it.isNullOrBlank() } ?: ""

/** The text for the current locale from a locale map (see parseLocaleMap), else the text itself */
fun getLocalizedName(rawName: String?): String = getLocalizedString(rawName)

/** Like getLocalizedName, but null stays null */
fun localize(text: String?): String? = text?.let { findLocalizedString(it) }

/** Unicode NFKC form (full-width letters and digits become plain ones), runs of spaces made one, trimmed */
fun String?.normalizeText(): String? =
    this?.let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFKC).replace(Regex("\\s+"), " ").trim() }
