/*
 * Holds the app-wide authorization settings and schedules the prompts shown when authorization
 * expires. init must run first: it loads product IDs, page paths and flags from resources,
 * installs the two navigation actions and starts AuthService. Assigning loginResult cancels any
 * pending prompt and schedules new ones on the main-thread handler from the result's remaining
 * time. The product list comes from productIdProvider when it returns a value, otherwise from the
 * resource array, and checkAuthState checks that list against a login result.
 */
package com.xyz.module.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.utils.L
import com.xyz.base.utils.kt.getFormattedString
import com.xyz.module.auth.entity.AuthState
import com.xyz.module.auth.entity.LoginResult
import com.xyz.module.auth.model.STB
import com.xyz.module.auth.ui.AuthService
import com.xyz.module.support.widget.XyzDialog
import com.xyz.module.support.window_hack.WindowCallbackHacker
import java.util.concurrent.TimeUnit

object AuthModule {

    /**
     * Filled in by init from the products resource array. It is only used when productIdProvider
     * yields null.
     */
    private var _products: Array<String>? = null

    lateinit var appPassword: String
        private set

    lateinit var mainPagePath: String
        private set

    lateinit var loginPagePath: String
        private set

    lateinit var authPagePath: String
        private set

    private lateinit var mBannedCsCode: String

    lateinit var mBannedCsProduct: String
        private set

    private var enableShowAlmostExpired = false

    private var showAuthBtnInBannedPage: Boolean = false
    val isShowAuthBtnInBannedPage get() = showAuthBtnInBannedPage

    /**
     * Objects are used so the same Runnable instances are posted each time. The tasks run
     * whichever action init installed and log whether navigation succeeded, or null if init has
     * not run.
     */
    private object ExpiredDialogTask : Runnable {
        override fun run() {
            L.info("Start auth expired activity >>> ${expiredAction?.invoke()}")
        }
    }

    private object AlmostExpiredDialogTask : Runnable {
        override fun run() {
            L.info("Start auth almost expired activity >>> ${almostExpiredAction?.invoke()}")
        }
    }

    /**
     * Assigning any value, null included, reschedules the expiry prompts. Null just cancels them.
     */
    var loginResult: LoginResult? = null
        set(value) {
            field = value
            showAuthExpiredDialog(value)
        }

    private var productIdProvider: (() -> String?)? = null
    private var almostExpiredAction: (() -> Boolean)? = null
    private var expiredAction: (() -> Boolean)? = null

    private fun showAuthExpiredDialog(loginResult: LoginResult?) {
        val handler = handler

        // Removes both the expired and the almost-expired tasks, so only the prompts for the
        // newest login result remain.
        handler.removeCallbacksAndMessages(null)

        if (loginResult != null) {
            // The remaining time is in seconds. For example, expireTimeSec 7200 gives 7,200,000
            // ms, so the expired prompt starts two hours from now.
            val delay = loginResult.expireTimeSec * 1000L
            if (delay > 0L) {
                handler.postDelayed(ExpiredDialogTask, delay)
                L.info("Auth expired will shown after >>> ${delay}ms")
            } else {
                L.warn("Delay < 0, would not shown expired activity")
            }
            // Three days is 259,200,000 ms. With expireTimeSec 86400 (86,400,000 ms) and the flag
            // on, the almost-expired prompt opens 10 seconds later.
            if (enableShowAlmostExpired && delay < TimeUnit.DAYS.toMillis(3)) {
                handler.postDelayed(AlmostExpiredDialogTask, 10 * 1000L)
            }
        }
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Throws ArrayIndexOutOfBoundsException when getProducts is empty.
     */
    val firstProductId get() = getProducts[0]

    /**
     * Evaluated on every access. A non-null provider value becomes a one-element array, for
     * example "p1" gives ["p1"].
     */
    val getProducts
        get() = productIdProvider?.invoke()?.let { arrayOf(it) } ?: (_products ?: emptyArray())

    /**
     * With one product or none, the range 1 until size is empty, so the result is an empty array.
     */
    fun getProductsExceptFirst() = getProducts.sliceArray(1 until getProducts.size)

    fun getBannedCsCode() = mBannedCsCode

    fun init(application: Application, productIdProvider: (() -> String?)?) {
        this.productIdProvider = productIdProvider

        val resources = application.resources

        this._products = resources.getStringArray(R.array.products)

        // Only the password resource is optional and falls back to an empty string. The other
        // getString calls throw if their resource is missing.
        this.appPassword = try {
            resources.getString(R.string.app_password)
        } catch (ignore: Throwable) {
            ""
        }

        mainPagePath = resources.getString(R.string.main_page)
        loginPagePath = resources.getString(R.string.login_page)
        authPagePath = resources.getString(R.string.auth_page)
        mBannedCsCode = resources.getString(R.string.banned_cs_code)
        mBannedCsProduct = resources.getString(R.string.banned_cs_product)

        showAuthBtnInBannedPage =
            resources.getBoolean(R.bool.show_auth_btn_in_banned_page)

        enableShowAlmostExpired =
            resources.getBoolean(R.bool.enable_show_almost_expired)

        // NEW_TASK is required because navigation starts from the application context rather than
        // an Activity. Each action returns false instead of throwing when routing fails.
        almostExpiredAction = {
            try {
                ARouter.getInstance()
                    .build("/auth/page/tv/empty")
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .withInt("what", 3)
                    .withTransition(0, 0)
                    .navigation(application)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        expiredAction = {
            try {
                ARouter.getInstance()
                    .build("/auth/page/tv/empty")
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .withInt("what", 0)
                    .withTransition(0, 0)
                    .navigation(application)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        WindowCallbackHacker.register(application)

        application.startService(Intent(application, AuthService::class.java))
    }

    fun isLoggedIn() = loginResult != null

    /**
     * Returns true only when a dialog was shown, which requires an Activity context and a stored
     * STB account.
     */
    fun showAccountDialog(context: Context): Boolean {
        return if (context is Activity) {
            val account = STB.getAccount()
            if (account != null) {
                val tip = StringBuilder()
                    .append("${R.string.account.getFormattedString(context)}:    ${account.username}\n")
                    .append("${R.string.password.getFormattedString(context)}:    ${account.password}")
                    .toString()
                XyzDialog.create(context)
                    .setTitle(com.xyz.module.auth.R.string.account)
                    .setMessage(tip)
                    .setCancelable(true)
                    .build()
                    .show()
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Every configured product ID needs a matching entry with vailDays above 0. For products
     * ["a","b"], if "b" is absent or has 0 days, the result is NOT_MATCH. An empty product list
     * gives OK.
     */
    fun checkAuthState(
        loginResult: LoginResult
    ): AuthState {
        getProducts.forEach { pid ->
            val product = loginResult.productInfoList
                .find { it.id == pid && it.vailDays > 0 }
            if (product == null) {
                return AuthState.NOT_MATCH
            }
        }
        return AuthState.OK
    }

}
