/*
 * Callbacks from a recording and recognition pipeline: recording lifecycle, raw audio and volume,
 * file saving, recognized text, and errors given as a message or a Throwable.
 */
package com.xyz.base.voice.listener

interface RecognizerListener {

  fun onRecordData(data: ShortArray?, size: Int)

  fun onRecordError(code: Int, message: String?)

  fun onVolumeChanged(volume: Int)

  fun onStopRecording()

  fun onFileSaveFailed(path: String?)

  fun onFileSaveSuccess(path: String?)

  fun onSpeechRecognized(text: String?, isFinal: Boolean)

  fun onStartRecording()

  fun onEndOfSpeech()

  fun onError(message: String?)

  fun onError(th: Throwable)

}
