package com.xyz.module.support.view.codeview

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText

/**
 * The hidden input of VerificationCodeView. Its input connection tells the backspace listener of
 * deletions, which an empty EditText would otherwise swallow.
 */
class PwdEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var backspaceListener: TInputConnection.BackspaceListener? = null

    fun setBackSpaceListener(listener: TInputConnection.BackspaceListener?) {
        backspaceListener = listener
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val target = super.onCreateInputConnection(outAttrs) ?: return null
        return TInputConnection(target, false).also { it.backspaceListener = backspaceListener }
    }
}
