/*
 * Displays one program's time range, name and description in a frame that inflates its own layout.
 * The layout is inflated in init, before any lazy lookup can first run, so findViewById finds the
 * three text views inside this view.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import kotlin.jvm.JvmOverloads

@Suppress("MemberVisibilityCanBePrivate")
class EpgInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val tvProgramTime by lazy {
        findViewById<AppCompatTextView>(R.id.tv_program_time)
    }
    private val tvProgramName by lazy {
        findViewById<AppCompatTextView>(R.id.tv_program_name)
    }
    private val tvProgramDesc by lazy {
        findViewById<AppCompatTextView>(R.id.tv_program_desc)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_program_info, this)
    }

    @SuppressLint("SetTextI18n")
    fun setProgram(program: XyzProgram) {
        // Joins the program's start and end strings unchanged, with a spaced dash between them; no
        // time formatting is applied here.
        tvProgramTime.text = program.start + " - " + program.end
        tvProgramName.text = program.name
        tvProgramDesc.text = program.desc
    }
}
