/*
 * Lets an Rx subscription own the HDMI state listener, so disposing it stops HDMI notifications;
 * any exception during that cleanup is ignored.
 */
package com.callara.vlive.presenter

import android.os.Handler

import com.xyz.module.support.HdmiHelper

import io.reactivex.disposables.Disposable

/**
 * 当本订阅(返回的Disposable)销毁时，清除 HdmiHelper 的回调，并移除 handler 中的所有消息
 */
class HdmiReceiverDisposable(private val handler: Handler) :
    Disposable {
    override fun isDisposed(): Boolean = false

    override fun dispose() {
        try {
            HdmiHelper.setStateCallback(null)
            // A null token removes every pending callback and message for this handler.
            handler.removeCallbacksAndMessages(null)
        } catch(e: Exception) {
        }
    }
}
