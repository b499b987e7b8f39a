/*
 * Base extractor whose extract wraps the subclass's parseLink, printing any Throwable and
 * returning null, so callers see every failure only as null.
 */
package com.xyz.module.y2extractor

import org.schabi.newpipe.extractor.exceptions.ExtractionException
import java.io.IOException

abstract class Extractor {
    fun extract(youtubeLink: String): ExtractResult? {
        return try {
            parseLink(youtubeLink)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    @Throws(IOException::class, ExtractionException::class)
    abstract fun parseLink(youtubeLink: String): ExtractResult?

    abstract fun getName(): String
}
