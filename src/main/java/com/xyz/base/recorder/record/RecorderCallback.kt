package com.xyz.base.recorder.record

internal interface RecorderCallback {
    /**
     * check is recorder thread active
     */
    fun isActive(): Boolean

    fun onStart()

    /**
     * check is recorder thread pause
     */
    fun isPaused(): Boolean

    /**
     * notify record data change
     *
     * @param data           record data
     */
    fun onAudioData(data: ShortArray)

    /**
     * notify record state change
     *
     * @param state audio record state
     */
    fun onStateChange(state: Int)
}
