/*
 * Defines the MVP contract for a channel window: a presenter that selects a channel and loads its
 * programmes, a view that shows channel data, programme lists, progress, errors and an empty
 * state, and a model with no methods of its own. The view also carries a `State` holder with four
 * selection fields and value equality, and a target interface that gets shown and hidden
 * callbacks.
 */
package com.callara.vlive.contract

import com.callara.vlive.base.IBaseContract
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.ui.widget.ITarget

interface IChannelWindow {
    /**
     * This model extends the `com.xyz.base.app.mvp` base contract, while the presenter and view
     * extend the imported `com.callara.vlive.base` one.
     */
    interface IModel : com.xyz.base.app.mvp.IBaseContract.IModel {
    }

    interface IPresenter : IBaseContract.IPresenter {
        fun selectChannel(channel: XyzChannel)
        fun loadPrograms()
    }

    interface IView : IBaseContract.IView {
        fun showChannelDetail(channel: XyzChannel)
        fun onChannelClicked(channel: XyzChannel)
        fun onChannelFavored(channel: XyzChannel)
        fun onChannelLongPress(channel: XyzChannel)
        fun dismiss()
        /**
         * With both defaults, `showProgramList(true)` passes an empty list and position 0.
         */
        fun showProgramList(visible: Boolean, data: List<XyzProgram> = emptyList(), position: Int = 0)
        fun hideProgramList()
        fun setProgressVisible(visible: Boolean)
        fun showProgramError(isError: Boolean, msg: String? = null)
        fun release()
        fun showChannelData(data: ChannelData)
        fun setListEnabled(enable: Boolean)
        fun getIsPositionLoading(): Boolean
        fun showAndScheduleDismiss()
        fun showEmpty()

        /**
         * `State` compares by value: `equals` and `hashCode` use all four fields, so two instances
         * with the same positions and flag are equal.
         */
        class State {
            var selectedCategoryPos = 0
            var selectedChannelPos = 0
            var selectedProgram = 0
            // Despite the `Pos` suffix, this is a Boolean flag and not an index.
            var isPlayingProgramPos = false

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Comparing `javaClass` means an instance of a subclass is never equal to a plain
                // `State`.
                if (javaClass != other?.javaClass) return false

                other as State

                if (selectedCategoryPos != other.selectedCategoryPos) return false
                if (selectedChannelPos != other.selectedChannelPos) return false
                if (isPlayingProgramPos != other.isPlayingProgramPos) return false
                return selectedProgram == other.selectedProgram
            }

            // Fields are folded with multiplier 31. For example, category 1, channel 2, flag false
            // (hash 1237) and program 0 give ((1*31+2)*31+1237)*31+0 = 70060.
            override fun hashCode(): Int {
                var result = selectedCategoryPos
                result = 31 * result + selectedChannelPos
                result = 31 * result + isPlayingProgramPos.hashCode()
                result = 31 * result + selectedProgram
                return result
            }

            override fun toString(): String {
                return "State(selectedCategoryPos=$selectedCategoryPos, selectedChannelPos=$selectedChannelPos, isPlayingProgramPos=$isPlayingProgramPos, selectedProgram=$selectedProgram)"
            }
        }
    }

    /**
     * Adds shown and hidden callbacks to `ITarget`.
     */
    interface IChannelWindowTarget : ITarget {
        fun onTargetShown()
        fun onTargetHidden()
    }
}
