/*
 * Checks the presenter lifecycle of MvpActivity and MvpFragment. Each test subclass builds a
 * Presenter holding a Model, and both append to the same log when released. The log's order
 * therefore shows that the presenter is released before its model. The activity must create its
 * presenter once and release it on destroy. The fragment must keep one presenter while its view
 * exists, release it when detach destroys the view, and build a new one after reattach.
 */
package com.xyz.base.app.mvp

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MvpTest {
    class Model(context: Context, private val log: MutableList<String>) : BaseModel(context) {
        override fun onRelease() {
            log += "model"
        }
    }

    class Presenter(context: Context, view: IBaseContract.IView, model: Model, private val log: MutableList<String>) :
        BasePresenter<IBaseContract.IView, Model>(context, view, model) {
        override fun onRelease() {
            log += "presenter"
        }
    }

    /**
     * created counts createPresenter calls, so repeated reads of presenter can be shown to build
     * it only once.
     */
    class TestActivity : MvpActivity<Presenter>() {
        val log = mutableListOf<String>()
        var created = 0
        override fun createPresenter(): Presenter {
            created++
            return Presenter(this, this, Model(this, log), log)
        }
    }

    class TestFragment : MvpFragment<Presenter>(0) {
        val log = mutableListOf<String>()
        /**
         * A bare FrameLayout gives the fragment a view without any layout resource.
         */
        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, s: Bundle?): View =
            FrameLayout(requireContext())

        /**
         * requireContext() throws until the fragment is attached, so the presenter can only be
         * built after the add transaction commits.
         */
        override fun createPresenter(): Presenter = Presenter(requireContext(), this, Model(requireContext(), log), log)
    }

    @Test
    fun activityCreatesPresenterOnceAndReleasesItWithItsModelOnDestroy() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity.presenter, activity.presenter)
        assertEquals(1, activity.created)
        // pause and stop come before destroy to walk the normal lifecycle down from the resumed
        // state that setup reaches.
        controller.pause().stop().destroy()
        assertEquals(listOf("presenter", "model"), activity.log)
    }

    @Test
    fun fragmentKeepsOnePresenterPerViewAndReleasesItWithTheView() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TestFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val first = fragment.getPresenter()
        assertSame(first, fragment.getPresenter())

        // detach destroys the fragment's view but keeps the fragment, and that is where the
        // presenter and its model must be released.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        assertEquals(listOf("presenter", "model"), fragment.log)
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // A different presenter after attach shows the released one is not reused for the new
        // view.
        assertNotSame(first, fragment.getPresenter())
    }
}
