/*
 * Data holder that pairs a start and an end Long value and compares by value.
 */
package com.callara.vlive.bean

data class EpgDate(val start: Long, val end: Long)
