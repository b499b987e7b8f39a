package com.xyz.base.voice.util

import android.util.Base64
import java.io.File

object FileUtils {

    /** The same path with its extension replaced, e.g. a/ideal.wav and "flac" give a/ideal.flac. */
    @JvmStatic
    fun changeFileExtension(file: File, extension: String): File =
        File(file.parentFile, "${file.nameWithoutExtension}.$extension")

    /** The whole file as one line of Base64. */
    @JvmStatic
    fun encodeFileToBase64(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
