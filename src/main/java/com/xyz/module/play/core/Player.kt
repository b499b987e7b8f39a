package com.xyz.module.play.core

import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.FileDescriptor
import java.io.IOException

/**
 * Data-source, listener and lifecycle contract. Only the members marked InvocationMate.With carry
 * the runtime marker. The seek, size, info, timed-text and buffering setters do not.
 */
interface Player : Controllable {

    @InvocationMate.With
    @Throws(IOException::class, IllegalArgumentException::class, SecurityException::class, IllegalStateException::class)
    fun setDataSource(context: Context, uri: Uri)

    /**
     * TargetApi only silences lint for ICE_CREAM_SANDWICH APIs. It adds no runtime version check,
     * so callers on older releases must guard the call.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @InvocationMate.With
    @Throws(IOException::class, IllegalArgumentException::class, SecurityException::class, IllegalStateException::class)
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>)

    @InvocationMate.With
    @Throws(IOException::class, IllegalArgumentException::class, SecurityException::class, IllegalStateException::class)
    fun setDataSource(path: String)

    /**
     * Unlike the other overloads, this one does not declare SecurityException.
     */
    @InvocationMate.With
    @Throws(IOException::class, IllegalArgumentException::class, IllegalStateException::class)
    fun setDataSource(fd: FileDescriptor)

    @InvocationMate.With
    fun setOnPreparedListener(listener: OnPreparedListener?)

    @InvocationMate.With
    fun setOnCompletionListener(listener: OnCompletionListener?)

    @InvocationMate.With
    fun setOnErrorListener(listener: OnErrorListener?)

    fun setOnSeekCompleteListener(listener: OnSeekCompleteListener?)

    fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener?)

    fun setOnInfoListener(listener: OnInfoListener?)

    fun setOnTimedTextListener(listener: OnTimedTextListener?)

    fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?)

    /**
     * This interface declares no method, so an implementation receives no callback through it.
     * OnTimedTextListener and OnBufferingUpdateListener are the same.
     */
    interface OnSeekCompleteListener

    interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size
         *
         * @param player the Player associated with this callback
         */
        fun onVideoSizeChanged(player: Player, width: Int, height: Int)
    }

    interface OnTimedTextListener

    interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param player the Player that is providing the information.
         * @param what the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        fun onInfo(player: Player, what: Int, extra: Int): Boolean
    }

    interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param player    the Player that is providing the information.
         * @param what  the type of error that has occurred.
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         */
        @InvocationMate.With
        fun onError(player: Player, what: Int, extra: Int): Boolean
    }

    interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param player the Player that reached the end of the media source
         */
        @InvocationMate.With
        fun onCompletion(player: Player)
    }

    interface OnBufferingUpdateListener

    interface OnPreparedListener {
        /**
         * Called when the Player is ready to start playing.
         *
         * @param player the Player that is ready for playback
         */
        @InvocationMate.With
        fun onPrepared(player: Player)
    }

    /**
     * The Throws declarations only affect Java callers. Kotlin callers are not forced to catch
     * IllegalStateException.
     */
    @InvocationMate.With
    @Throws(IllegalStateException::class)
    fun start()

    @InvocationMate.With
    @Throws(IllegalStateException::class)
    fun stop()

    @InvocationMate.With
    @Throws(IllegalStateException::class)
    fun pause()

    @InvocationMate.With
    fun reset()

    /**
     * In AbstractPlayerImpl this clears the cached track list before onPrepare, so tracks must be
     * added again.
     */
    @InvocationMate.With
    @Throws(IllegalStateException::class)
    fun prepareAsync()

    @InvocationMate.With
    fun release()

    /**
     * Retained at runtime and allowed only on parameters. No parameter in this interface uses it.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class IntState
}
