/*
 * Binds a RatioSetting to four aspect-ratio radio buttons and saves the picked mode through the
 * setting target. Modes 0 to 3 stand for original, 4:3, 16:9 and 25:9. ratioModeMap, used by the
 * listener, and the checks in bindData both follow that numbering, so the two must change
 * together. The listener is attached in initListeners and detached in onItemRecycled.
 */
package com.callara.vlive.ui.holder.setting

import android.util.SparseIntArray
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import com.callara.vlive.bean.settings.RatioSetting
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow

class RatioSettingHolder(
    parent: ViewGroup,
    target: SettingWindow.SettingTarget
): BaseSettingHolder<RatioSetting>(parent, R.layout.item_setting_display_ratio, target) {

    private val ratioModeGroup by lazy {
        itemView.findViewById<RadioGroup>(R.id.rg_ratio_mode)
    }

    private val ratioOriginalButton by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ratio_original) }
    private val ratio4x3Button by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ratio_4x3) }
    private val ratio16x9Button by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ratio_16x9) }
    private val ratio25x9Button by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ratio_25x9) }

    /**
     * This is built eagerly during construction, which forces the lazy button lookups at that
     * point; keys are view ids and values are mode numbers.
     */
    private val ratioModeMap: SparseIntArray = run {
        val map = SparseIntArray()
        map.put(ratioOriginalButton.id, 0)
        map.put(ratio4x3Button.id, 1)
        map.put(ratio16x9Button.id, 2)
        map.put(ratio25x9Button.id, 3)
        return@run map
    }


    override fun initListeners() {
        super.initListeners()
        ratioModeGroup.setOnCheckedChangeListener { _, checkedId ->
            data?.let {
                // An id missing from the map reads as 0, which selects the original ratio.
                it.ratioMode = ratioModeMap.get(checkedId)
                target?.saveSetting(it)
            }
        }
    }

    override fun onItemRecycled() {
        super.onItemRecycled()
        ratioModeGroup.setOnCheckedChangeListener(null)
    }

    override fun bindData(data: RatioSetting) {
        super.bindData(data)
        val ratioMode = data.ratioMode
        // One button is checked for each mode from 0 to 3; any other stored value leaves all four
        // buttons unchecked.
        ratioOriginalButton.isChecked = ratioMode == 0
        ratio4x3Button.isChecked = ratioMode == 1
        ratio16x9Button.isChecked = ratioMode == 2
        ratio25x9Button.isChecked = ratioMode == 3
    }

}
