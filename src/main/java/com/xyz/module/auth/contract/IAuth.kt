/*
 * Declares the MVP contracts for the set-top-box authorization screens (guide, restore, auth,
 * info) and the service-auth screen, with each screen getting a view, presenter and model
 * interface. Models hand back RxJava Flowables of accounts, locations, strings or booleans, and
 * the views expose matching show methods. The IView companion holds the routing helpers: fragment
 * getters resolve router paths into BaseAuthFragment instances, and navigation helpers open either
 * the index page with an integer page selector or the service-auth page. navigate chooses among
 * them from AuthModule.authPagePath.
 */
package com.xyz.module.auth.contract

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.mvp.IBaseContract
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.entity.Location
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.auth.ui.fragment.BaseAuthFragment
import io.reactivex.Flowable

interface IAuth {
    interface IView : IBaseContract.IView {

        interface IStbGuideIView : IBaseContract.IView {
            companion object
        }

        interface IStbRestoreView : IBaseContract.IView {

            fun showRestoredAccount(account: StbAccount)

            fun clearPassword()

            fun hideLoading()

            fun showCannotRestoreBefore(time: Long)

            companion object
        }

        interface IStbAuthView : IBaseContract.IView {

            fun showAuthOverride()

            fun showLoading()

            fun hideLoading()

            fun showPrompt(text: String)

            fun showStbAccount(account: StbAccount)

            companion object
        }

        interface IStbInfoView : IBaseContract.IView {

            fun showLocation(loc: Location)

            /** 显示账号部分 */
            fun showAccount(acc: StbAccount?)

            /** 显示序列号 */
            fun showSerial(sn: String)

            /** 显示机型 */
            fun showModel(mt: String)

            /** 显示提示信息 */
            fun showMessage(suggest: String)

            companion object
        }

        interface ISvcAuthView : IBaseContract.IView {
            /** 显示授权结果 */
            fun showAuthStatus(done: Boolean)

            fun clearInput()

            fun hideLoading()

            fun setAuthorized(done: Boolean)

            companion object
        }


        companion object {
            /**
             * Each getter builds a route and casts the navigation result with as, so the path must
             * resolve to a BaseAuthFragment subclass.
             */
            fun getRecoveryFragment(context: Context?): BaseAuthFragment<*> {
                return ARouter.getInstance().build("/auth/page/tv/stb_recovery")
                    .navigation(context) as BaseAuthFragment<*>
            }

            fun getInfoFragment(context: Context?): BaseAuthFragment<*> {
                return ARouter.getInstance().build("/auth/page/tv/stb_info").navigation(context) as BaseAuthFragment<*>
            }

            fun getGuideFragment(context: Context?): BaseAuthFragment<*> {
                return ARouter.getInstance().build("/auth/page/tv/stb_guide").navigation(context) as BaseAuthFragment<*>
            }

            fun getAuthFragment(context: Context?): BaseAuthFragment<*> {
                return ARouter.getInstance().build("/auth/page/tv/stb_auth")
                    .navigation(context) as BaseAuthFragment<*>
            }

            /**
             * The three index helpers map pages to the what extra: guide sends 0, recovery sends
             * 1, auth sends 2.
             */
            fun navigateToGuide(context: Context?) {
                navigateToIndex(context, 0)
            }

            fun navigateToAuth(context: Context?) {
                navigateToIndex(context, 2)
            }

            fun navigateToRecovery(context: Context?) {
                navigateToIndex(context, 1)
            }

            /** 打开机顶盒认证首页，what 决定显示哪一页 */
            private fun navigateToIndex(context: Context?, target: Int) {
                ARouter.getInstance().build("/auth/page/tv/stb_index")
                    .withInt("what", target)
                    .navigation(context)
            }

            /**
             * prompt may be null; it is passed as a string extra either way.
             */
            fun navigateToSvcAuth(context: Context?, prompt: String?) {
                ARouter.getInstance().build("/auth/page/tv/svc_auth")
                    .withString("prompt", prompt)
                    .navigation(context)
            }

            /**
             * Routes by AuthModule.authPagePath: the three stb paths open the index page with
             * their page number, so "/auth/page/tv/stb_auth" gives what = 2, while any other value
             * opens the service-auth page. prompt is used only on that last branch.
             */
            fun navigate(context: Context, prompt: String? = null) {
                when(AuthModule.authPagePath) {
                    "/auth/page/tv/stb_guide" -> navigateToGuide(context)
                    "/auth/page/tv/stb_auth" -> navigateToAuth(context)
                    "/auth/page/tv/stb_recovery" -> navigateToRecovery(context)
                    else -> navigateToSvcAuth(context, prompt)
                }
            }
        }
    }


    interface IPresenter : IBaseContract.IPresenter {

        /**
         * restore takes no input, while restoreWithCredentials takes a username and password for
         * the same restore flow.
         */
        interface IRestorePresenter : IBaseContract.IPresenter {
            fun restore()
            fun restoreWithCredentials(username: String, password: String)
        }

        interface IStbAuthPresenter : IBaseContract.IPresenter {
            fun submitPassword(password: String)
            fun submitCode(code: String)
        }

        interface IStbInfoPresenter : IBaseContract.IPresenter {
            /** 加载数据 */
            fun loadInfo()
        }

        interface IGuidePresenter : IBaseContract.IPresenter

        interface ISvcAuthPresenter : IBaseContract.IPresenter {
            fun authorize(code: String)
        }
    }


    interface IModel : IBaseContract.IModel {

        /**
         * The restore model reads the stored account, requests a rebind from an old account, and
         * can save the account it gets back.
         */
        interface IRestoreModel : IBaseContract.IModel {
            fun requestRebind(old: StbAccount): Flowable<StbAccount>
            fun getStbAccount(): StbAccount?
            fun saveAccount(account: StbAccount)
        }

        /**
         * requestAuth turns a code into a Flowable of an account, which saveAccount can store;
         * isBound reports the binding state synchronously.
         */
        interface IStbAuthModel : IBaseContract.IModel {
            fun requestAuth(code: String): Flowable<StbAccount>
            fun saveAccount(account: StbAccount)
            fun isBound(): Boolean
        }

        interface IGuideModel : IBaseContract.IModel

        /**
         * getStbAccount is nullable, and IStbInfoView.showAccount accepts null, so a missing
         * account can be passed to the view as is.
         */
        interface IStbInfoModel : IBaseContract.IModel {
            /** 加载终端 */
            fun requestUDID(): Flowable<String>
            fun getStbModel(): Flowable<String>
            fun requestModel(): Flowable<String>
            fun requestLocation(): Flowable<Location>
            fun getStbAccount(): StbAccount?
        }

        /**
         * verifyService emits a Boolean, the same type taken by ISvcAuthView.showAuthStatus and
         * setAuthorized.
         */
        interface ISvcAuthModel : IBaseContract.IModel {
            fun verifyService(code: String): Flowable<Boolean>
        }
    }
}
