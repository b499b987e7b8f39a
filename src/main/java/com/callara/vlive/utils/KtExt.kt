/*
 * Normalizes text for comparison: toPinyinString spells Int-sized whole numbers as Chinese
 * numerals, turns the text into toneless pinyin, drops spaces and uppercases it, while
 * toSimplified simplifies and uppercases.
 */
package com.callara.vlive.utils

import com.luhuiguo.chinese.ChineseUtils
import com.luhuiguo.chinese.pinyin.PinyinFormat
import java.util.Locale

fun String.toPinyinString(): String = Num2CHS.replaceNum2CHS(this)
    .let { ChineseUtils.toPinyin(it, PinyinFormat.TONELESS_PINYIN_FORMAT) }
    .replace(" ", "")
    .uppercase(Locale.getDefault())

fun String.toSimplified(): String = ChineseUtils.toSimplified(this).uppercase(Locale.getDefault())
