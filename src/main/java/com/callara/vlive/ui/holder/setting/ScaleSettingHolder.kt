/*
 * Shows the four scale-mode radio buttons for a ScaleSetting and writes a newly checked mode back
 * to it. bindData turns the stored mode into a checked button. The group listener exists only
 * between onItemAttached and onItemRecycled; it turns a checked id back into a mode through
 * modeByButtonId and hands the changed setting to the target to save.
 */
package com.callara.vlive.ui.holder.setting

import android.util.SparseIntArray
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import com.callara.vlive.bean.settings.ScaleSetting
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow

/**
 * Each radio button stands for scale mode 0 to 3; bindData checks the button for the current mode,
 * and modeByButtonId maps a checked button id back to its mode.
 */
class ScaleSettingHolder(parent: ViewGroup, target: SettingWindow.SettingTarget?): BaseSettingHolder<ScaleSetting>(parent, R.layout.item_setting_display_scale, target) {
    private val mRbScaleOriginal by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_scale_original)}
    private val mRbScaleFix by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_scale_fix)}
    private val mRbScaleStretch by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_scale_stretch)}
    private val mRbScaleFill by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_scale_fill)}
    private val mRgScaleMode by lazy { itemView.findViewById<RadioGroup>(R.id.rg_scale_mode) }

    override fun onItemAttached() {
        super.onItemAttached()
        mRgScaleMode.setOnCheckedChangeListener { _, checkedId ->
            data?.run {
                // SparseIntArray.get returns 0 for an id it does not hold, so an unmapped id, such
                // as -1 when the group is cleared, stores mode 0.
                scaleMode = modeByButtonId[checkedId]
                target?.saveSetting(this)
            }
        }
    }

    override fun onItemRecycled() {
        super.onItemRecycled()
        mRgScaleMode.setOnCheckedChangeListener(null)
    }

    override fun bindData(data: ScaleSetting) {
        super.bindData(data)
        data.scaleMode.let {
            // A mode outside 0..3 leaves every button unchecked.
            mRbScaleOriginal.isChecked = it == 0
            mRbScaleFix.isChecked = it == 1
            mRbScaleStretch.isChecked = it == 2
            mRbScaleFill.isChecked = it == 3
        }
    }

    // radio button id -> scale mode
    private val modeByButtonId = SparseIntArray().also {
        // Reading the ids here runs the four lazy lookups while the holder is being constructed,
        // so those delegates must be declared above this property.
        it.put(mRbScaleOriginal.id, 0)
        it.put(mRbScaleFix.id, 1)
        it.put(mRbScaleStretch.id, 2)
        it.put(mRbScaleFill.id, 3)
    }
}
