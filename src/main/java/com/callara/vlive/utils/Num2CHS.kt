/*
 * Rewrites numbers inside text as Chinese numerals. replaceNum2CHS finds numeric runs and converts
 * only those that parse as an Int, and decimals or too-large values stay as written.
 * toChineseNumber splits a number into 亿, 万 and unit groups, spells each through convertGroup, and
 * adds 零 where a group's leading zeros would otherwise vanish.
 */
package com.callara.vlive.utils

import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs

object Num2CHS {
    private val DIGITS = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    private val UNITS = arrayOf("", "十", "百", "千", "万")

    private fun toChineseNumber(num: Int): String {
        val sb = StringBuilder()
        // Negatives get 负 and continue as their magnitude, but replaceNum2CHS never passes one
        // because its pattern has no sign.
        var n = if (num < 0) abs(num).also { sb.append("负") } else num
        var numStr = n.toString()
        val totalLength = 10 // 确保处理 10 位数
        // Int.MAX_VALUE has ten digits, so every Int fits, leaving the 亿 group as the first two
        // digits.
        numStr = numStr.padStart(totalLength, '0')

        val yi = numStr.substring(0, 2)  // 提取亿位
        val wan = numStr.substring(2, 6) // 提取万位
        val thousand = numStr.substring(6, 10) // 提取千位

        sb.append(convertGroup(yi, "亿"))
        // For example, 100000001 pads to 0100000001: yi "01" gives 一亿, the empty 万 group gets 零,
        // and the result is 一亿零一.
        if (yi.toInt() != 0 && numStr.substring(2).toInt() != 0 && wan.startsWith("0")) sb.append("零")

        sb.append(convertGroup(wan, "万"))
        // For example, 10005 gives 一万 and then 零, since the unit group "0005" starts with 0, and
        // so it ends as 一万零五.
        if (wan.toInt() != 0 && thousand.toInt() != 0 && thousand.startsWith("0")) sb.append("零")

        sb.append(convertGroup(thousand, ""))

        return sb.toString()
    }

    /**
     * Reads digits from the lowest place up, prepending each nonzero digit with its place unit. A
     * zero adds one 零 only after a nonzero lower digit, which drops trailing zeros and collapses
     * runs. For example, 1005 builds 五, then 零五, then 一千零五, while 10 gives 一十.
     */
    private fun convertGroup(group: String, unit: String): String {
        val sb = StringBuilder()
        var groupNum = group.toInt()
        if (groupNum == 0) return ""

        var unitIndex = 0
        var needZero = false

        while (groupNum > 0) {
            val digit = groupNum % 10
            if (digit != 0) {
                sb.insert(0, DIGITS[digit] + UNITS[unitIndex])
                needZero = true
            } else if (needZero) {
                sb.insert(0, DIGITS[digit])
                needZero = false
            }
            unitIndex++
            groupNum /= 10
        }

        return sb.append(unit).toString()
    }

    fun replaceNum2CHS(str: String): String {
        val pattern = Pattern.compile("([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])")
        val matcher = pattern.matcher(str)

        // Matches come from the original string, and each one is replaced at its own position.
        // A match that is not a whole number fitting an Int is kept as written.
        val sb = StringBuffer()
        while (matcher.find()) {
            val number = matcher.group()
            val value = number.toIntOrNull()
            val chineseNumber = if (value != null) toChineseNumber(value) else number
            matcher.appendReplacement(sb, Matcher.quoteReplacement(chineseNumber))
        }
        matcher.appendTail(sb)

        return sb.toString()
    }
}
