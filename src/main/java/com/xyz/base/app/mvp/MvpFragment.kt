/*
 * A fragment base that caches one presenter per view instance, keyed by the view's hash or by the
 * fragment's own hash when there is no view. getPresenter creates and stores a presenter for the
 * current key and releases all the others. onDestroyView releases every cached presenter and
 * empties the map.
 */
package com.xyz.base.app.mvp

import android.util.SparseArray
import androidx.fragment.app.Fragment

/**
 * Presenter 按视图缓存，视图销毁时回收
 */
abstract class MvpFragment<PRESENTER : IBaseContract.IPresenter>(layoutId: Int) : Fragment(layoutId),
    IBaseContract.IView {

    private val presenterMap: SparseArray<PRESENTER?> = SparseArray()

    abstract fun createPresenter(): PRESENTER

    override fun showLoading(show: Boolean, message: CharSequence?) {
    }

    override fun showError(error: Throwable, action: (() -> Unit)?) {
    }

    // 视图被销毁时，回收该视图的 Presenter
    override fun onDestroyView() {
        super.onDestroyView()
        // If the current key has no presenter, getPresenter creates one first, which is then
        // released at once.
        getPresenter().release()
        getPresenterMap().remove(currentViewKey())
        // 移除其他 Presenter
        removeStalePresenters()
        clearCache()
    }

    private fun currentViewKey(): Int {
        // Because the key follows the current view, a recreated view gets a new presenter and the
        // old one is dropped.
        return view?.hashCode() ?: hashCode()
    }

    private fun removeStalePresenters() {
        // Walks backwards so removeAt does not shift entries not yet visited; drops every key
        // other than the current view's hash, or the fragment's own hash without a view.
        for (i in getPresenterMap().size() - 1 downTo 0) {
            val key = getPresenterMap().keyAt(i)
            if (key != currentViewKey()) {
                getPresenterMap().valueAt(i)?.release()
                getPresenterMap().removeAt(i)
            }
        }
    }

    private fun getPresenterMap(): SparseArray<PRESENTER?> {
        return presenterMap
    }

    fun getPresenter(): PRESENTER {
        var presenter = getPresenterMap()[currentViewKey()]
        if (presenter == null) {
            presenter = createPresenter()
            getPresenterMap().put(currentViewKey(), presenter)
            // Dropping the other keys when a presenter is created keeps at most one presenter
            // cached.
            removeStalePresenters()
        }
        return presenter
    }

    private var viewCache: HashMap<Any, Any>? = null

    /**
     * 清除视图缓存
     */
    open fun clearCache() {
        viewCache?.clear()
    }

}
