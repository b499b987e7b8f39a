/*
 * Shows a full-width popup keyboard at the bottom of a window and appends each pressed key's label
 * to every registered Editable at once. On construction it walks the inflated layout to find
 * character keys, wires their clicks, and routes hardware key events through the root
 * KeyboardLinearLayout to the on-screen key whose label matches the key code. Callers attach
 * EditTexts and an OK action and then call showInWindow. The most recently attached EditText is
 * the focused one, and showing the popup copies its text into every editable, including the
 * popup's own input field, so all of them start equal.
 */
package com.xyz.module.auth.view

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.EditText
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.xyz.module.auth.R

import java.util.Locale

class StbAuthKeyboard(context: Context) : PopupWindow(
    LayoutInflater.from(context).inflate(R.layout.layout_stb_auth_keyborad, null, false), MATCH_PARENT, WRAP_CONTENT, true
) {
    /**
     * Holds only character keys: collectKeyViews fills it and skips the input field and the delete
     * and OK views.
     */
    private val keyViews = arrayListOf<AppCompatTextView>()

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A linked set keeps insertion order and ignores a second add of the same Editable; the
     * popup's own input field is added first in init.
     */
    private val editables = LinkedHashSet<Editable>()

    private var focusedEditable: Editable? = null

    /**
     * The tag is paired with the action so that clearOkAction removes it only when the caller
     * passes the same tag.
     */
    private var okAction: Pair<Any, () -> Unit>? = null

    private var hintText: CharSequence = ""

    init {
        hintText = context.getString(R.string.pls_input)

        isOutsideTouchable = true

        val keyRootView = this.contentView as ViewGroup

        collectKeyViews(keyRootView)

        this.setBackgroundDrawable(ResourcesCompat.getDrawable(context.resources, android.R.color.transparent, null))

        for (keyView in keyViews) {
            keyView.setOnClickListener {
                // Types the last character of the label into every editable; for example, a key
                // labelled "A" appends 'A'.
                onCharKey(keyView.text.last())
            }
        }

        contentView?.run {
            findViewById<AppCompatTextView>(R.id.tv_delete).setOnClickListener {
                onDeleteClick()
            }

            val inputEditText = findViewById<AppCompatEditText>(R.id.edt_input)
            // The field is registered without focus, so it mirrors typing but never becomes the
            // source that syncEditables copies from.
            addEditable(inputEditText.editableText, false)
            // At this point getHintText returns the hint from the layout, or the pls_input text if
            // the field is missing.
            inputEditText.hint = getHintText()

            findViewById<AppCompatTextView>(R.id.tv_ok).setOnClickListener {
                // Runs the registered action, if any, before the popup closes.
                okAction?.second?.invoke()
                dismiss()
            }

            findViewById<KeyboardLinearLayout>(R.id.ll_keyboard_root).setDispatchKeyEventListener(object :
                KeyboardLinearLayout.DispatchKeyEventListener {
                override fun handleKeyEvent(event: KeyEvent): Boolean {
                    // Matches a hardware key to the on-screen key whose label names the same key code
                    val keyViews = this@StbAuthKeyboard.keyViews + findViewById<AppCompatTextView>(R.id.tv_delete)
                    val keyMenuView = keyViews.find {
                        // For example, the label "5" builds "KEYCODE_5", which resolves to
                        // KeyEvent.KEYCODE_5.
                        val keyCode = "KEYCODE_${it.text}".uppercase(Locale.getDefault())
                        KeyEvent.keyCodeFromString(keyCode) == event.keyCode
                    }
                    if (keyMenuView != null) {
                        // Key down only moves focus to the matched key and key up performs the
                        // click, so each press and release types once.
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            keyMenuView.requestFocus()
                            return true
                        }
                        if (event.action == KeyEvent.ACTION_UP) {
                            keyMenuView.callOnClick()
                            return true
                        }
                    }
                    // Keys with no matching label return false and go on to LinearLayout's normal
                    // dispatch.
                    return false
                }
            })
        }

        // A style of 0 makes the popup show and dismiss without window animations.
        animationStyle = 0
    }

    private fun addEditable(editable: Editable, isFocused: Boolean) {
        editables.add(editable)
        if (isFocused) {
            focusedEditable = editable
        }
    }

    private fun getHintText(): CharSequence {
        // Uses the input field's current hint and falls back to the stored text when the field
        // cannot be found.
        return contentView?.findViewById<AppCompatEditText>(R.id.edt_input)?.hint ?: hintText
    }

    private fun collectKeyViews(group: ViewGroup) {
        // Recurses into nested groups; any text view whose id is not one of the three control ids
        // counts as a character key.
        for (ch in group.children.toList()) {
            if (ch is ViewGroup) {
                collectKeyViews(ch)
            } else if (ch is AppCompatTextView) {
                if (ch.id != R.id.edt_input && ch.id != R.id.tv_delete && ch.id != R.id.tv_ok) {
                    keyViews.add(ch)
                }
            }
        }
    }

    private fun onDeleteClick() {
        // Each non-empty editable loses its own last character, so texts of different lengths are
        // trimmed independently.
        for (editable in editables) {
            if (editable.isNotEmpty()) {
                editable.delete(editable.lastIndex, editable.lastIndex + 1)
            }
        }
    }

    private fun onCharKey(ch: Char) {
        for (editable in editables) {
            editable.append(ch)
        }
    }

    private fun removeEditable(editable: Editable) {
        editables.remove(editable)
        if (focusedEditable == editable) {
            focusedEditable = null
        }
    }

    private fun setHintText(hint: CharSequence) {
        // An empty hint resets both the field's hint and the stored text to the pls_input string.
        if (hint.isNotEmpty()) {
            contentView?.findViewById<AppCompatEditText>(R.id.edt_input)?.hint = hint
            hintText = hint
        } else {
            contentView?.findViewById<AppCompatEditText>(R.id.edt_input)
                ?.hint = this.contentView?.context?.getString(R.string.pls_input)
            hintText = this.contentView?.context?.getString(R.string.pls_input) ?: ""
        }
    }

    private fun syncEditables() {
        // The focused text is copied to a String before the loop because the loop also clears the
        // focused editable; with no focused editable nothing changes. For example, focused "12"
        // and input "9" both become "12".
        val focusedContent = focusedEditable?.toString() ?: return
        for (editable in editables) {
            editable.clear()
            editable.append(focusedContent)
        }
    }

    fun attachEditText(editText: EditText) {
        // Each attach makes this editable the focused one and replaces any earlier choice.
        addEditable(editText.editableText, true)
        setHintText(editText.hint)
    }

    fun attachOkView(okView: View) {
        // The OK view itself is the tag, so clearOkAction(okView) can remove this action later.
        setOkAction(okView) {
            okView.callOnClick()
        }
    }

    fun setOkAction(tag: Any, okAction: () -> Unit) {
        this@StbAuthKeyboard.okAction = Pair(tag, okAction)
    }

    fun detachEditText(editText: EditText) {
        removeEditable(editText.editableText)
    }

    fun clearOkAction(tag: Any) {
        if (this.okAction?.first == tag) {
            this.okAction = null
        }
    }

    fun showInActivity(activity: Activity) {
        showInWindow(activity.window)
    }

    fun showInWindow(window: Window) {
        // Posted to the main looper so that showing and syncing run on the UI thread, after the
        // current message has finished.
        handler.post {
            showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
            syncEditables()
        }
    }
}
