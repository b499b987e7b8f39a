/*
 * Shows a full-height popup settings panel at the end edge of the target's parent view, with a
 * column of category icons beside a grid of setting items. showContent dismisses any current
 * showing, shows the popup again, then loads the settings from the target. It groups them by
 * category using the order table from LocalConfigManager and adds one focusable icon per category,
 * whose tag holds that category's settings. A global focus listener swaps the grid's adapter
 * whenever focus enters the category column. A delayed step then focuses the first icon so the
 * grid fills on opening.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.util.SparseArray
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.SettingCategory
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.setting.SettingHolderFactory
import com.callara.vlive.utils.ViewHelper
import com.callara.vlive.view.FocusLinearLayout
import com.callara.vlive.view.TvVerticalGridView
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.ArrayList

class SettingWindow(
    target: SettingTarget
) : BaseWindow<SettingWindow.SettingTarget>(target, R.layout.layout_setting_window),
    PopupWindow.OnDismissListener {


    /**
     * Looked up on first access; the cast throws if the layout's view is of another type.
     */
    private val categoryLayout by lazy {
        contentView.findViewById<View>(R.id.ll_setting_category) as FocusLinearLayout
    }

    private val itemList by lazy {
        contentView.findViewById<View>(R.id.tvgv_setting_item_list) as TvVerticalGridView
    }

    init {
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        animationStyle = R.style.riro // 动画配置
        // The popup must be focusable for the icons' requestFocus calls to move key focus into it.
        isFocusable = true
        setOnDismissListener(this)
        // Touches itemList here, so contentView must already be set when the constructor body
        // runs.
        setupItemSpacing()

    }

    private fun setupItemSpacing() {
        val space = context.resources.getDimensionPixelSize(R.dimen.px48)
        itemList.setItemSpacing(space)
    }

    @SuppressLint("RestrictedApi", "CheckResult")
    private fun loadConfig() {
        // The stream emits one list and completes; getSettings runs on whatever thread
        // RxHelper.defaultSchedulers subscribes on.
        Flowable.create<List<BaseSetting>>({
            it.onNext(target.getSettings())
            it.onComplete()
        }, BackpressureStrategy.BUFFER).compose(RxHelper.defaultSchedulers()).subscribe {


            L.log("currentConfigs >>> ${it.joinToString { it.storeKey ?: "null" }}")


            // Keyed by setting type, and a later setting with a duplicate type replaces an earlier
            // one.
            val currentConfigMap = it.map {
                it.type to it
            }.toMap()

            val settingConfig = LocalConfigManager.settingConfig

            val orderConfig = settingConfig?.getOrders()

            val categorySortBoolean = SparseArray<Array<BaseSetting>>()


            // With no order table no category is built, the column stays empty and the delayed
            // focus step returns early.
            if (orderConfig != null) {
                for (i in 0 until orderConfig.size()) {
                    val category = orderConfig.keyAt(i)
                    val values = orderConfig.valueAt(i)
                    // Order entries are setting types, and types without a current setting are
                    // dropped: order [1, 4, 7] with settings of types 1 and 7 gives [s1, s7],
                    // while an all-missing category still gets an icon with an empty array.
                    val orderArray = values.map {
                        currentConfigMap[it]
                    }.filterNotNull().toTypedArray()
                    categorySortBoolean.put(category, orderArray)
                }
            }

            val categoryList = ArrayList<SettingCategory>()

            // SparseArray keeps its keys sorted, so icons appear in ascending category type.
            for (i in 0 until categorySortBoolean.size()) {
                val categoryType = categorySortBoolean.keyAt(i)
                val category = SettingCategory()
                category.type = categoryType
                categoryList.add(category)
            }

            categoryLayout.removeAllViews()

            for (settingCategory in categoryList) {
                val iv = AppCompatImageView(context) // 分类Icon
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    iv.context.resources.getDimensionPixelSize(R.dimen.px90))
                iv.layoutParams = lp
                // One fifth of the row height goes above and below the icon, e.g. a 90-pixel row
                // gets 18 pixels each side.
                val padding = iv.layoutParams.height /5
                iv.setPadding(0,padding,0,padding)
                // The focus listener reads this array back to fill the grid.
                iv.tag = categorySortBoolean[settingCategory.type]
                iv.setImageResource(settingCategory.iconRes)
                iv.setBackgroundResource(R.drawable.drawable_focus_item_bg)
                iv.supportImageTintList = AppCompatResources.getColorStateList(
                    iv.context,
                    R.color.color_focus_content
                )
                iv.isFocusable = true
                iv.isClickable = true
                iv.isFocusableInTouchMode = true
                // A click only moves focus, so touch and key navigation both go through the focus
                // listener.
                iv.setOnClickListener {
                    it.requestFocus()
                }
                categoryLayout.addView(iv)
            }

            // Fires for focus changes anywhere in the window but acts only inside the column,
            // marking just the focused icon selected.
            categoryLayout.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
                if (ViewHelper.hasAncestor(newFocus, categoryLayout)) {
                    val count = categoryLayout.childCount
                    for (i in 0 until count) {
                        val child = categoryLayout.getChildAt(i)
                        child.isSelected = newFocus == child
                    }
                    @Suppress("UNCHECKED_CAST")
                    val orderArray = newFocus.tag as Array<BaseSetting>
                    showConfigs(listOf(*orderArray))
                }
            }


            // Runs 100 ms after the icons are added; requestFocusFromTouch takes focus even in
            // touch mode, which fires the listener and fills the grid.
            contentView.postDelayed({
                // no categories were added
                val child = categoryLayout.getChildAt(0) ?: return@postDelayed

                if (!child.isSelected) {
                    child.isSelected = true
                }

                if (!child.isFocused) {
                    child.requestFocusFromTouch()
                }

            }, 100)

        }
    }

    private fun showConfigs(g: List<BaseSetting>) {


        L.log("showConfigs >>> $g")

        L.log("Show config >>> ${g.joinToString { it.storeKey ?: "null" }}")

        // The item view type is the setting's type, so the factory builds a matching holder, and
        // each holder receives the target.
        val adapter = object : EzAdapter<BaseSetting>(
            g,
            object : EzAdapter.HolderCreator<BaseSetting> {
                override fun createHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseHolder<BaseSetting> {
                    @Suppress("UNCHECKED_CAST")
                    return SettingHolderFactory.instance!!.createHolder(
                        viewType,
                        parent,
                        target
                    ) as BaseHolder<BaseSetting>
                }
            }
        ) {
            override fun getItemViewType(position: Int): Int {
                // Throws if the adapter returns no item at this position.
                return getItem(position)!!.type
            }
        }
        itemList.swapAdapter(adapter, false)
    }


    /**
     * Every touch shows the popup and schedules its dismissal again; returning false leaves the
     * event unconsumed.
     */
    override fun handleTouchEvent(event: MotionEvent): Boolean {
        showAndScheduleDismiss()
        return false
    }

    override fun showContent() {
        try {
            // PopupWindow ignores showAtLocation while it is already showing, so dismissing first
            // makes each call reshow and reload; any error is printed and swallowed.
            dismiss()
            showAtLocation(target.parentView, Gravity.END, 0, 0)
            loadConfig()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    override fun getAutoDismissDelay(): Long {
        // The window dismisses itself after 10 seconds.
        return 10000
    }

    override fun onDismiss() {
    }


    /**
     * Only getSettings and parentView are used here; the target itself is passed on to every
     * holder.
     */
    interface SettingTarget : ITarget {
        fun getSettings(): List<BaseSetting>

        val url: XyzUrl?

        val currentChannel: XyzChannel?

        fun reset()

        fun saveSetting(data: BaseSetting)
    }
}
