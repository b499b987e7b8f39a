/*
 * Shows a full-screen, focusable window where the user picks which player the current channel
 * uses. Each time showContent opens it, loadConfig reads the settings through the target and takes
 * the player setting. It then picks a list of player type values from LocalConfigManager by
 * channel type and rebuilds one button per value. A click writes that value into the shared
 * PlayerSetting, saves it through the target and updates the label.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.children
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.xyz.base.app.rx.RxHelper
import com.xyz.module.support.view.XyzButton
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

class PlayerWindow(target: PlayerWindowTarget) :
    BaseWindow<PlayerWindow.PlayerWindowTarget>(target, R.layout.layout_player_window) {

    /**
     * Host contract: it supplies the channel being watched, the settings to read, and a place to
     * save a changed setting.
     */
    interface PlayerWindowTarget : ITarget {
        val currentChannel: XyzChannel?

        fun saveSetting(range: BaseSetting)

        fun getSettings(): List<BaseSetting>
    }

    init {
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT
        isFocusable = true
    }

    @SuppressLint("RestrictedApi", "CheckResult", "SetTextI18n")
    private fun loadConfig() {
        // Wraps the synchronous getSettings call in a one-item Flowable, so the work follows
        // RxHelper.defaultSchedulers and the view updates happen in subscribe.
        Flowable.create(
            FlowableOnSubscribe<List<BaseSetting>> { e ->
                e.onNext(target.getSettings())
                e.onComplete()
            }, BackpressureStrategy.BUFFER
        )
            .map {
                // first throws when no setting has type 2, which ends the stream with an error, so
                // no buttons are built.
                return@map it.first { it.type == 2 }
            }
            .map {
                return@map it as PlayerSetting
            }
            .compose(RxHelper.defaultSchedulers())
            .subscribe { setting ->
                val config = LocalConfigManager.settingConfig

                val channel = target.currentChannel

                // Starts from the default list; it stays null when settingConfig is null, and then
                // no buttons are added.
                var alternativePlayers: Array<Int>? = config?.getDefaultAlternativePlayers()

                // The channel type selects which list of alternative players is offered
                if (channel != null) {
                    // Type 0 takes the Ezlive list and types 1 and 2 take the Vlive list; any
                    // other type keeps the default.
                    when (channel.type) {
                        0 -> {
                            alternativePlayers =
                                config?.getEzliveAlternativePlayers()
                        }

                        1, 2 -> {
                            alternativePlayers = config?.getVliveAlternativePlayers()
                        }
                    }
                }

                // Remove the player buttons added by a previous load
                contentView?.findViewById<LinearLayout>(R.id.ll_container)?.children?.toList()
                    ?.filterIsInstance<XyzButton>()?.forEach {
                    contentView?.findViewById<LinearLayout>(R.id.ll_container)?.removeView(it)
                }

                alternativePlayers?.forEachIndexed { index, i ->
                    val view =
                        LayoutInflater.from(context)
                            .inflate(
                                R.layout.layout_player_item,
                                contentView?.findViewById<LinearLayout>(R.id.ll_container),
                                false
                            )
                    // The item layout's root is cast to XyzButton; inflating with attachToRoot
                    // false gives it the container's layout params without adding it, so the
                    // addView below adds it once.
                    val button = view as XyzButton
                    button.text = "${context.getString(R.string.player)} ${index + 1}"
                    // The tag carries the player type value for the click handler to read back,
                    // while the label shows the 1-based position.
                    button.tag = i
                    button.setOnClickListener { child ->
                        run {
                            // Every button mutates the same PlayerSetting instance, so the last
                            // click is the value that gets saved.
                            setting.playerType = child.tag as Int
                            target.saveSetting(setting)
                            contentView?.findViewById<AppCompatTextView>(R.id.tv_current_selected_player)?.text =
                                "${context.getString(R.string.player)} ${index + 1}"
                        }
                    }
                    contentView?.findViewById<LinearLayout>(R.id.ll_container)?.addView(button)
                    // Focus goes to the button whose value equals the saved type, so the remote
                    // starts on the current choice.
                    if (i == setting.playerType) {
                        button.requestFocus()
                    }
                }

                // Example: with list [3, 7, 9] and playerType 7, n is 1 and the label shows number
                // 2. A type missing from the list gives -1, so the label shows 0.
                val n = alternativePlayers?.indexOf(setting.playerType) ?: -1

                contentView?.findViewById<AppCompatTextView>(R.id.tv_current_selected_player)?.text =
                    "${context.getString(R.string.player)} ${n + 1}"
            }

    }

    override fun showContent() {
        // dismiss runs first so a window that is already open is shown again. loadConfig runs
        // after showing so contentView holds the container it fills.
        try {
            dismiss()
            showAtLocation(target.parentView, Gravity.CENTER, 0, 0)
            loadConfig()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
