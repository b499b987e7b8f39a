package com.xyz.module.support.view.codeview

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

/**
 * Input connection of PwdEditText: a keyboard's one-character deletion is reported to the listener
 * before it is passed on (delete keys reach the view's key listener instead). The listener
 * returning true consumes it.
 */
class TInputConnection(target: InputConnection, mutable: Boolean) : InputConnectionWrapper(target, mutable) {

    var backspaceListener: BackspaceListener? = null

    interface BackspaceListener {
        fun onBackspace(): Boolean
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (beforeLength == 1 && afterLength == 0 && backspaceListener?.onBackspace() == true) {
            return true
        }
        return super.deleteSurroundingText(beforeLength, afterLength)
    }
}
