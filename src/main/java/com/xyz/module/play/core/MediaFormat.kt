/*
 * Key-based lookup of a format's string and integer values.
 */
package com.xyz.module.play.core

interface MediaFormat {

    fun getString(key: String): String?

    fun getInteger(key: String?): Int

    companion object
}
