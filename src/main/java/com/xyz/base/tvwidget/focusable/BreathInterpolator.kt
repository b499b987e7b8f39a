/*
 * Maps animation progress to one breathing pulse: a sine rise from 0 to 1 over the first third of
 * the input, then a squared sine fall back to 0 over the last two thirds.
 */
package com.xyz.base.tvwidget.focusable

import android.animation.TimeInterpolator
import kotlin.math.pow
import kotlin.math.sin

class BreathInterpolator : TimeInterpolator {

    // **→→**→→→→→→ 比例为 2:4，一个 2拍的区间正弦曲线变化周期，一个4拍的区间二次方正弦曲线变化周期
    // 则一个周期占6拍。
    override fun getInterpolation(input: Float): Float {

        val length = 6f
        val i = length * input

        val start = 0f
        val two = 1 / 3f

        // For example, i = 1 gives 0.5 and i = 4 gives 0.5² = 0.25, while input 1 gives 0.
        return when {
            i >= start && i < (1 - (1 - two)) * length -> {
                val period = length * two
                (sin((3.1416f / period * (i - period / 2 - start)).toDouble()) * 0.5 + 0.5).toFloat()
            }
            i >= (1 - (1 - two)) * length && i < length -> {
                val rest = 1 - two
                (sin((3.1416f / (rest * length) * (i - (3 - two) * length / 2 - start)).toDouble()) * 0.5 + 0.5)
                    .pow(2).toFloat()
            }
            else -> 0f
        }
    }
}
