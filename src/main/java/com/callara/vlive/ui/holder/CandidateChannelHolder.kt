/*
 * Shows one candidate channel for a typed channel-number query: its name, its number with leading
 * characters in the accent color, and a Lottie indicator. setSearchQuery must be called before
 * bind, because bind compares the channel number string with the query and uses the query's length
 * for coloring. Only an exact match shows and plays the indicator, sped up on its first start, and
 * marks the name selected. Other rows hide the indicator and cancel it. Recycling also cancels the
 * animation.
 */
package com.callara.vlive.ui.holder

import android.animation.Animator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.lib.R

class CandidateChannelHolder(parent: ViewGroup) :
        BaseHolder<XyzChannel>(parent, R.layout.item_candidate_channel) {
    val nameView by lazy {
        itemView.findViewById<TextView>(R.id.tv_channel_name)
    }

    val playingView by lazy {
        itemView.findViewById<LottieAnimationView>(R.id.lav_channel_playing)
    }

    val indexView by lazy {
        itemView.findViewById<AppCompatTextView>(R.id.tv_channel_index)
    }

    /**
     * Read lazily at the first animation start, before the speed is changed, so every start
     * divides the same base. A base of 1.0 gives 1.333 each time instead of compounding.
     */
    private val baseSpeed by lazy { playingView.speed }

    override fun onItemRecycled() {
        super.onItemRecycled()
        playingView.cancelAnimation()
    }

    private var searchQuery: String? = null

    override fun requestItemFocus() {
        itemView.requestFocus()
    }

    override fun bind(data: XyzChannel) {
        super.bind(data)
        nameView.text = data.name
        val index = data.channelNo.toString()
        // For example, query "7" shows the indicator for channel 7 but not for channel 70.
        playingView.visibility = if (index == searchQuery) View.VISIBLE else View.INVISIBLE
        // Holders are rebound to new channels, so listeners from an earlier bind are dropped
        // before a fresh one is added.
        playingView.removeAllAnimatorListeners()
        playingView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}

            // Speeds the animation up once, then stops listening
            override fun onAnimationStart(animation: Animator?) {
                playingView.speed = baseSpeed / 0.75f
                playingView.removeAnimatorListener(this)
            }

            override fun onAnimationEnd(animation: Animator?) {
                playingView.removeAnimatorListener(this)
            }
        })
        if (index == searchQuery) {
            playingView.playAnimation()
            nameView.isSelected = true
        } else {
            playingView.cancelAnimation()
            nameView.isSelected = false
        }
        val spName = SpannableStringBuilder(index)
        val color = itemContext.resources.getColor(R.color.accent)
        // Colors the characters from 0 up to the query length, so query "12" on channel 125 colors
        // "12".
        spName.setSpan(ForegroundColorSpan(color), 0, searchQuery!!.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        indexView.text = spName
    }

    fun setSearchQuery(query: String) {
        searchQuery = query
    }
}
