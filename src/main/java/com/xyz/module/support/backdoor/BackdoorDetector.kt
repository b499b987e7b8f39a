/*
 * Matches released key codes against registered sequences and runs the registered function when a
 * whole sequence is seen. registerKeys stores, under one id, the sequence text, a readable name,
 * an empty buffer and the function. onKeyEvent appends each released key to every buffer and
 * compares it with that buffer's sequence. onTouchEvent counts taps and reports id 0 after ten
 * taps in a row.
 */
package com.xyz.module.support.backdoor

import android.util.SparseArray
import android.view.KeyEvent
import android.view.MotionEvent

class BackdoorDetector {

    private val keySequences = SparseArray<String>()
    private val keyNames = SparseArray<String>()
    private val keyBuffers = SparseArray<StringBuilder>()

    private val detectListeners = SparseArray<DetectListener>()
    private val detectFunctions = SparseArray<(Int) -> Unit>()

    private var tapCount = 0

    private fun notifyDetected(key: Int) {
        detectListeners[key]?.onDetected(key)
        detectFunctions[key]?.invoke(key)
    }

    fun registerKeys(keys: IntArray, detectFunc: (Int) -> Unit) {
        val sb = StringBuilder()
        val kn = StringBuilder()
        for (k in keys) {
            sb.append(k)
            kn.append(KeyEvent.keyCodeToString(k))
        }

        // The id is the hash of the joined key names, so registering the same keys again replaces
        // the earlier function and resets the buffer. For keys 24 and 25 the stored sequence text
        // is "2425".
        val keyId = kn.toString().hashCode()

        keyNames.put(keyId, kn.toString())
        keySequences.put(keyId, sb.toString())
        keyBuffers.put(keyId, StringBuilder())
        detectFunctions.put(keyId, detectFunc)
    }

    fun onKeyEvent(event: KeyEvent) {
        if (event.action == KeyEvent.ACTION_UP) {
            val keyCode: Int = event.keyCode

            // For the sequence "2425", releasing 24 gives the buffer "24", which is still found in
            // the sequence, so it is kept. Releasing 25 next gives "2425", which matches, so the
            // function runs and the buffer empties. Releasing 3 after "24" gives "243", which is
            // not found, so the buffer is cleared.
            for (i in 0 until keySequences.size()) {
                val keyId = keySequences.keyAt(i)
                val valueAt = keySequences.valueAt(i)

                val stringBuilder = keyBuffers[keyId]

                stringBuilder.append(keyCode)
                if (valueAt == stringBuilder.toString()) {
                    notifyDetected(keyId)

                    stringBuilder.delete(0, stringBuilder.length)
                    continue
                }

                // A buffer is kept as long as its text appears anywhere in the sequence string,
                // not only at the start.
                if (valueAt.contains(stringBuilder.toString())) {
                    continue
                }

                stringBuilder.delete(0, stringBuilder.length)
            }
        }
    }

    // No touch area is defined, so taps never count
    private fun isTouchInArea(x: Float, y: Float): Boolean {
        return false
    }

    fun onTouchEvent(ev: MotionEvent) {
        // 判断事件类型为 Down
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // 判断触摸坐标是否在指定区域内
            val x = ev.rawX
            val y = ev.rawY
            if (isTouchInArea(x, y)) {
                tapCount++
                // 判断是否达到指定次数
                if (tapCount == 10) {
                    notifyDetected(0)
                    // The counter is reset after reporting, so each further run of ten taps
                    // reports again.
                    tapCount = 0
                }
            } else {
                // 触摸位置不在指定区域内，重置计数器
                tapCount = 0
            }
        }
    }

    fun clearListeners() {
        detectListeners.clear()
    }

    interface DetectListener {
        fun onDetected(key: Int)
    }
}
