/*
 * Loads a channel's programs through EpgManager, picks the index to show and drives the view's
 * loading, list and error states. The one disposable field is shared by selectChannel,
 * loadPrograms and onRelease, so either of the latter two can cancel a pending load.
 */
package com.callara.vlive.presenter

import android.content.Context
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.xyz.base.app.mvp.BasePresenter
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

class ChannelWindowPresenter(context: Context, view: IChannelWindow.IView, model: IChannelWindow.IModel) : BasePresenter<IChannelWindow.IView, IChannelWindow.IModel>(context, view, model), IChannelWindow.IPresenter {

    private var disposable: Disposable? = null

    override fun onRelease() {
        disposable?.dispose()
    }

    override fun selectChannel(xyzChannel: XyzChannel) {
        disposable = EpgManager.getPrograms(xyzChannel, context)
            .flatMap { programs ->
                val removed = programs.filter { it.isInDays(-3) }
                // Clears the outer links so the first program has no previous one and the last has
                // no next one.
                programs.firstOrNull()?.last = null
                programs.lastOrNull()?.next = null
                Flowable.just(programs)
            }
            .flatMap { programs ->
                // Prefer the program on playback, otherwise fall back to the live one
                var indexWillPlay = -1
                // Starts at 0, so with neither a playback nor a live program the first item is
                // chosen.
                var indexOnPlay = 0
                programs.forEachIndexed { index, xyzProgram ->
                    when {
                        // The first playback match wins at once; return@flatMap ends the lambda,
                        // ignoring later live programs.
                        xyzProgram.isOnPlayback -> {
                            indexWillPlay = index
                            return@flatMap Flowable.just(indexWillPlay to programs)
                        }
                        xyzProgram.isOnLive -> indexOnPlay = index
                    }
                }
                // For example, with [past, live, future] and no playback match, indexOnPlay is 1,
                // so index 1 is chosen.
                if (indexWillPlay < 0) {
                    indexWillPlay = indexOnPlay
                }
                Flowable.just(indexWillPlay to programs)
            }
            .doOnSubscribe {
                // Runs when the subscription starts, resetting the view before any result arrives.
                view.showEmpty()
                view.showProgramList(false)
                view.setListEnabled(true)
                view.showProgramError(false)
            }
            .subscribe({
                // On success, the list is shown with the programs and the chosen index as the pair
                // (index, programs).
                view.hideProgramList()
                view.setListEnabled(false)
                view.showProgramList(true, it.second, it.first)
            },{
                it.printStackTrace()
                view.hideProgramList()
                view.setListEnabled(false)
                view.showProgramError(true, context.getString(R.string.fail_to_load_programs))
            })
    }

    override fun loadPrograms() {
        // Cancels any load still in flight from selectChannel before hiding the list.
        disposable?.dispose()
        view.hideProgramList()
    }

}
