/*
 * Shows a feedback form with three problem checkboxes and a commit button, bound to a
 * FeedbackSetting. Once the setting records feedback, bind disables every control and switches the
 * button label. The click handler copies the boxes into the setting, saves it through the target
 * and rebinds so the new state is drawn.
 */
package com.callara.vlive.ui.holder.setting

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import com.callara.vlive.bean.settings.FeedbackSetting
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow.SettingTarget

class FeedbackHolder(parent: ViewGroup, target: SettingTarget?) :
    BaseSettingHolder<FeedbackSetting>(parent, R.layout.item_setting_feedback, target) {

    val playStuckBox by lazy { itemView.findViewById<AppCompatCheckBox>(R.id.cb_play_stuck) }
    val notClearBox by lazy { itemView.findViewById<AppCompatCheckBox>(R.id.cb_not_clear) }
    val cannotPlayBox by lazy { itemView.findViewById<AppCompatCheckBox>(R.id.cb_can_not_play) }
    val feedbackButton by lazy { itemView.findViewById<AppCompatButton>(R.id.btn_feedback) }

    override fun bind(data: FeedbackSetting) {
        super.bind(data)

        cannotPlayBox.run {
            isChecked = data.isCannotPlay
            // All three boxes and the button depend on this one flag, so a single commit locks the
            // whole form.
            isEnabled = !data.isHasFeedback
        }
        notClearBox.run {
            isChecked = data.isPictureNotClear
            isEnabled = !data.isHasFeedback
        }
        playStuckBox.run {
            isChecked = data.isPlayStuck
            isEnabled = !data.isHasFeedback
        }
        feedbackButton.run {
            isEnabled = !data.isHasFeedback
            setText(if (data.isHasFeedback) R.string.committed else R.string.commit)
            setOnClickListener {

                data.apply {
                    this.isPlayStuck = playStuckBox.isChecked
                    this.isPictureNotClear = notClearBox.isChecked
                    this.isCannotPlay = cannotPlayBox.isChecked
                    // Once set, the flag stays set. Committing with no box checked while the flag
                    // is false leaves it false, so the form stays editable.
                    this.isHasFeedback = playStuckBox.isChecked || notClearBox.isChecked || cannotPlayBox.isChecked || data.isHasFeedback
                }
                target!!.saveSetting(data)
                // Rebinding reads the flag just written, which swaps the button label and disables
                // the controls.
                bind(data)
            }
        }
    }
}
