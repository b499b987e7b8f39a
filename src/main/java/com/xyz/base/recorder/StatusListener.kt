/*
 * Callback interface for recorder events, covering start and stop, PCM chunks and samples, encoded
 * bytes, pause and resume, volume, errors and file saving. Every method has an empty default body,
 * so implementers override only the events they need.
 */
package com.xyz.base.recorder

interface StatusListener {
    /**
     * 录音开始
     */
    open fun onRecordStart(type: String?) {}

    /**
     * 录音结束
     */
    open fun onRecordStop(type: String?) {}

    open fun onPcmChunk(pcm: ShortArray?, length: Int) {

    }

    open fun onPcmSamples(samples: ShortArray?, length: Int) {

    }

    open fun onError(errorCode: Int, msg: String?) {}

    open fun onEncodedData(data: ByteArray?) {

    }

    open fun onPause() {

    }

    open fun onResume() {

    }

    open fun onVolumeChanged(volume: Int) {

    }

    open fun onStartRecording() {}

    open fun onStopRecording() {}

    open fun onFileSaveSuccess(filePath: String?) {}

    open fun onFileSaveFailed(filePath: String?) {}
}
