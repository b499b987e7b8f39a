package com.xyz.base.recorder.file

/**
 * onError receives either an exception's text or a fixed message. onFileSaved receives the
 * configured file path.
 */
interface AudioFileListener {
    /**
     * notify record audio error
     */
    fun onError(message: String)

    /**
     * saved record audio file successful
     */
    fun onFileSaved(result: String)
}
