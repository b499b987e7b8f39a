/*
 * A live TV player screen that sends remote keys, touches and presenter callbacks to a
 * LiveDelegate for playback and to a set of lazily built overlay windows. On creation it resolves
 * a login result and starts voice support. With a login result it resets the loading views and
 * runs a fixed series of presenter calls. Without one it shows an error whose dismissal logs out
 * and restarts the app. The presenter drives the view methods, which update a loading tip with a
 * status line, a device-info label, dialogs and the windows. WindowTargetImpl is the one object
 * the windows query for settings, channel and URL, and it keeps the collectors that see every key
 * and touch event before normal dispatch.
 */
package com.callara.vlive.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.callara.vlive.VliveModule
import com.callara.vlive.base.BaseActivity
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.lib.R
import com.callara.vlive.live.LiveDelegate
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.model.LivePlayerModel
import com.callara.vlive.presenter.LivePlayerPresenter
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.widget.ChannelBarWindow
import com.callara.vlive.ui.widget.ChannelNumberSwitchingWindow
import com.callara.vlive.ui.widget.EpgWindow
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.PlayerWindow
import com.callara.vlive.ui.widget.SettingWindow
import com.callara.vlive.ui.widget.VirtualWindow
import com.callara.vlive.ui.widget.VoiceSearchWindow
import com.callara.vlive.ui.widget.WindowCollectorHelper
import com.callara.vlive.utils.collector.CollectorHelper
import com.xyz.aaaservice.support.AAAManager
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.AnyWhere
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.kt.isNotNull
import com.xyz.base.voice.VoiceModule
import com.xyz.base.voice.listener.RecognizerListenerHelper
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.contract.IInfo
import com.xyz.module.auth.entity.LoginResult
import com.xyz.module.support.backdoor.Backdoor
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.widget.XyzDialog
import java.util.Date
import java.util.Locale

/**
 * The route path lets path-based navigation open this activity; presenter and view types come from
 * the ILivePlayer contract.
 */
@Route(path = "/vlive/page/main")
class LivePlayerActivity : BaseActivity<ILivePlayer.IPresenter, ILivePlayer.IView>(), ILivePlayer.IView {
    private val playerRoot by lazy { findViewById<FrameLayout>(R.id.fl_player_root) }
    private val loadingView by lazy { findViewById<View>(R.id.pb_loading) }
    private val loadingSpeedText by lazy { findViewById<TextView>(R.id.tv_loading_speed) }
    private val netSpeedText by lazy { findViewById<TextView>(R.id.tv_net_speed) }
    private val loadingTipText by lazy { findViewById<AppCompatTextView>(R.id.tv_loading_tip) }
    private val networkDisconnectLayout by lazy { findViewById<LinearLayout>(R.id.ll_network_disconnect) }
    private val boxInfoText by lazy { findViewById<AppCompatTextView>(R.id.tv_box_info) }
    private val pauseLayout by lazy { findViewById<LinearLayout>(R.id.ll_pause) }
    private val maskImage by lazy { findViewById<AppCompatImageView>(R.id.iv_mask) }
    private val defaultVoiceLanguage by lazy { AnyWhere(this, "DefaultVoiceLanguage") }
    /**
     * Most recent text given to setStatusText. showLoading(fullscreen, tip) appends it below a new
     * tip so the status line survives a tip change; null means no status line.
     */
    private var lastStatusText: String? = null

    /**
     * The single WindowTargetImpl instance. windowTargetOf and the companion accessor both return
     * this object, and key and touch dispatch read its collector set.
     */
    private val windowTarget by lazy { WindowTargetImpl() }
    /**
     * Each window is built on first access by invoking its factory with this activity, so no
     * window exists until something touches it.
     */
    private val channelListWindow by lazy { ChannelListWindowFactory(this)() }
    private val promptWindow by lazy { PromptWindowFactory(this)() }
    private val playerSettingWindow by lazy { PlayerWindowFactory(this)() }
    private val channelBarWindow by lazy { ChannelBarWindowFactory(this)() }
    private val currentPlayingWindow by lazy { CurrentPlayingWindowFactory(this)() }
    private val channelNumberSwitchingWindow by lazy { ChannelNumberSwitchingWindowFactory(this)() }
    private val voiceSearchWindow by lazy { VoiceSearchWindowFactory(this)() }
    private val epgWindow by lazy { EpgWindowFactory(this)() }
    private val settingWindow by lazy { SettingWindowFactory(this)() }
    private val virtualWindow by lazy { VirtualWindowFactory(this)() }
    private var loginResult: LoginResult? = null

    private val liveDelegate by lazy { LiveDelegate(this) }
    /**
     * Created in onCreate, so it is null before that. onDestroy removes all of its pending
     * callbacks, including the delayed settings-window post from the backdoor keys.
     */
    private var uiHandler: Handler? = null
    /**
     * Read once, on first use, and cached; onTouchEvent splits this width into thirds.
     */
    private val screenWidth by lazy { resources.displayMetrics.widthPixels }

    /**
     * Module-internal accessors that hand out the same lazily built instances the activity uses.
     */
    internal fun windowTargetOf() = windowTarget
    internal fun epgOf() = epgWindow
    internal fun promptWindowOf() = promptWindow
    internal fun channelNumberSwitchingOf() = channelNumberSwitchingWindow

    override fun getLayoutId(): Int {
        return R.layout.activity_live_player
    }

    override val playerContainer: ViewGroup
        get() = playerRoot

    /**
     * Applies view transforms to the whole player root. Layout is unchanged and scaling is around
     * the view pivot, which is the centre by default. For example, scaleX 0.5 with translationX 0
     * shows the video at half width, centred.
     */
    override fun setVideoBounds(scaleX: Float, scaleY: Float, translationX: Float, translationY: Float) {
        playerRoot.scaleX = scaleX
        playerRoot.scaleY = scaleY
        playerRoot.translationX = translationX
        playerRoot.translationY = translationY
    }

    /**
     * A non-null URL clears the old image first, so a stale picture does not stay up while Glide
     * loads the new one. The load is skipped for a destroyed activity, where Glide would refuse
     * it. Null clears and hides the image.
     */
    override fun setSubtitle(url: String?) {
        if (url != null) {
            maskImage.setImageDrawable(null)
            if (!isDestroyed) {
                Glide.with(this).load(url).into(maskImage)
            }
            maskImage.visibility = View.VISIBLE
        } else {
            maskImage.setImageDrawable(null)
            maskImage.visibility = View.GONE
        }
    }

    /**
     * Affects only the loading-speed label. INVISIBLE keeps its space in the layout, unlike GONE.
     */
    override fun setControlsVisible(visible: Boolean) {
        loadingSpeedText.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * The extra is turned into text and then parsed. An Integer 5 gives "5" and then 5. Missing
     * extras or a missing key give the text "null", and a value such as "abc" also fails to parse;
     * both throw and end in 0.
     */
    override fun getCategory(): Int {
        return try {
            intent.extras?.get("category").toString().toInt()
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * Reads the "channel" extra with the same text-then-parse path as getCategory; any missing or
     * non-numeric value gives 0.
     */
    override fun getPlaybackState(): Int {
        return try {
            intent.extras?.get("channel").toString().toInt()
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * LiveDelegate gets the first chance at Back; the default behaviour runs only when it returns
     * false.
     */
    override fun onBackPressed() {
        if (!liveDelegate.handleBackPress()) {
            super.onBackPressed()
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // inside onCreate.
        uiHandler = Handler()
        L.i("AuthModule.loginResult - " + AuthModule.loginResult)
        // The login result is looked up in order: the intent extra "logicResult", then AuthModule,
        // then the saved state, where onSaveInstanceState copied the extras under the same key.
        // The saved state is read only when both earlier sources give null.
        loginResult = intent.getSerializableExtra("logicResult") as LoginResult? ?: AuthModule.loginResult
        L.i("mLoginResult - $loginResult")
        if (loginResult == null) {
            if (savedInstanceState != null) {
                loginResult = savedInstanceState.getSerializable("logicResult") as LoginResult?
            }
        }
        // If reading AuthModule.loginResult throws, the resolved result is written back to it. The
        // !! throws again if none of the three sources gave a result.
        try {
            L.i(AuthModule.loginResult.toString())
        } catch (e: Throwable) {
            AuthModule.loginResult = loginResult!!
        }

        // Voice setup runs on both branches below, before either the startup checks or the error
        // path.
        VliveModule.initVoice()

        //登陆结果
        val loginResult = loginResult
        if (loginResult != null) {
            L.w("登录信息： %s", loginResult.toString())
            //界面重置
            resetLoadingViews()
            //启动后立即执行很多方法
            runStartupChecks()
        } else {
            // 此变量无数据，只能重新登录了
            val failReason = String.format(
                "%s, %s",
                getString(R.string.fail_reason_no_login_data),
                getString(R.string.fail_opt_re_login)
            )
            // The dismiss callback, dismissError, logs out and restarts the app. The showError
            // override also stops playback.
            showError(Error(failReason)) { dismissError() }
        }

        // Backdoor sequences are registered whether or not a login result was found.
        initBackdoorKeys()
    }

    /**
     * Turns on double-back exit, hides the net-speed text and the spinner, and makes the player
     * root non-focusable so it cannot take key focus.
     */
    private fun resetLoadingViews() {
        setDoubleBackExit(true)
        netSpeedText.visibility = View.GONE
        this.playerRoot.isFocusable = false
        loadingView.visibility = View.GONE
    }

    /**
     * Each registered eight-key sequence runs its action when it is entered on this activity. Most
     * sequences share the first seven keys and differ only in the last one.
     */
    private fun initBackdoorKeys() {
        Backdoor.getBackdoorForActivity(this).apply {
            registerKeys(intArrayOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)) {
                BackdoorWindow.toggle(this@LivePlayerActivity)
            }
            registerKeys(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)) {
                // Posted on uiHandler with a 100 ms delay, so onDestroy can still cancel it.
                uiHandler?.postDelayed({ settingWindow.showAndScheduleDismiss() }, 100)
            }
            registerKeys(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3)) {
                // Replays the presenter's resume handling without any lifecycle change.
                presenter.onResume()
            }
            registerKeys(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6)) {
                voiceSearchWindow.showAndScheduleDismiss()
                voiceSearchWindow.searchByName("cctv")
            }
            registerKeys(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7)) {
                L.d("VoiceModule start ")
                // showLoading() here starts voice recognition, not a loading view.
                showLoading()
            }
            //跳转proxy详情
            registerKeys(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1)) {
                XyzDialog.create(this@LivePlayerActivity).run {
                    setTitle("Proxy")
                    val pair = AlbumPlayerHelper.getAgentedUrlPair()
                    val pairStr = pair?.let {
                        val agentUri = Uri.parse(it.first)
                        val targetUri = Uri.parse(it.second)
                        "${agentUri.authority} -> ${targetUri.authority}"
                    }
                    setMessage(
                        "Proxy: ${AlbumPlayerHelper.isProxyRunning()}\n" +
                                "$pairStr\n" +
                                "buffer sum: ${AlbumPlayerHelper.getBufferSum()}"
                    )
                    addButton(BackdoorProxyToggle())

                    // Seeks the delegate to 2000, disables the pressed button and posts
                    // ViewEnableRunnable for 2000 ms later. The button cannot be pressed again
                    // until that runnable runs.
                    val bufferDialogClickable = object : XyzDialog.Clickable<Button>() {
                        override fun onClick(builder: XyzDialog?, button: View?, clickable: XyzDialog.Clickable<*>?) {
                            liveDelegate.seekTo(2000)
                            button?.isEnabled = false
                            button?.postDelayed(ViewEnableRunnable(button), 2000)
                        }

                        override fun getLabel(context: Context?) = "Buffer"
                    }
                    addButton(bufferDialogClickable)
                    setCancelable(true)
                    build().show()
                }
            }

        }
    }

    /**
     * Posts a progress message to BackdoorWindow before each step. The presenter calls run in this
     * fixed order: onPlayClicked, onBackPressed, then onRefresh. The last message is sent with no
     * call after it.
     */
    private fun runStartupChecks() {
        BackdoorWindow.sendMessage(this, "加载配置")
        presenter.onPlayClicked()
        BackdoorWindow.sendMessage(this, "加载频道")
        presenter.onBackPressed()

        BackdoorWindow.sendMessage(this, "执行网速检测")
        presenter.onRefresh()

        BackdoorWindow.sendMessage(this, "执行无操作检测")
    }

    override fun showTitle(title: String) {
        Toasty.showText(this, title, Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts voice recognition: nothing happens unless voice search is enabled and a recognizer
     * context exists. The listener for the context's strategy type is unregistered before a new
     * one is registered, and then recording starts.
     */
    override fun showLoading() {
        if (VliveModule.isVoiceSearchEnabled) {
            L.d("VoiceModule.voiceUseGcpstt " + VoiceModule.useGcpStt)
            L.d(" VoiceModule.recognizerContext " + VoiceModule.recognizerContext)
            VoiceModule.recognizerContext?.let {
                RecognizerListenerHelper.unregisterListener(it.strategy.type)
                // Inside this callback, it is the recognized result rather than the recognizer
                // context. It opens the voice search window and searches by that text; any
                // exception is printed and dropped.
                RecognizerListenerHelper.registerListener(it.strategy.type, this) {
                    try {
                        voiceSearchWindow.showAndScheduleDismiss()
                        voiceSearchWindow.searchByName(it)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                it.startRecording()
            }
        }
    }

    /**
     * Toggles only the pause layout: true shows it and false removes it from the layout.
     */
    override fun setFullScreen(fullScreen: Boolean) {
        pauseLayout.visibility = if (fullScreen) View.VISIBLE else View.GONE
    }

    /**
     * The value is wrapped and upper-cased, so 7 gives "TB-7-TO". setStatusText places it on the
     * line below the current tip.
     */
    override fun showVolume(value: Int) {
        val s = "TB-$value-TO".uppercase(Locale.getDefault())
        setStatusText(s)
    }

    /**
     * true shows the current-playing window with its auto-dismiss scheduled. false calls
     * onTimeout(false), which the activity uses elsewhere to hide that window.
     */
    override fun setMuted(isMuted: Boolean) {
        L.i("showCurrentPlaying >>> $isMuted")
        if (isMuted) {
            currentPlayingWindow.showAndScheduleDismiss()
        } else {
            currentPlayingWindow.onTimeout(false)
        }
    }

    /**
     * Shows the device MAC address without colons in one of four corners. The corner is picked at
     * random on each call; index 2, for example, gives bottom-end. The params are reassigned so
     * the new gravity takes effect in layout.
     */
    @SuppressLint("CheckResult", "SetTextI18n")
    override fun hideLoading() {
        val positions = listOf(
            Gravity.TOP or Gravity.START, Gravity.TOP or Gravity.END,
            Gravity.BOTTOM or Gravity.END, Gravity.BOTTOM or Gravity.START
        )
        //随机显示
        boxInfoText.visibility = View.VISIBLE
        val layoutParams = boxInfoText.layoutParams as FrameLayout.LayoutParams
        val index = (0..3).random()
        L.v("index $index")
        layoutParams.gravity = positions[index]
        boxInfoText.text = DeviceUtil.getMacAddress().replace(":", "")
        L.v(boxInfoText.text.toString())
        boxInfoText.layoutParams = layoutParams
    }

    override fun showLoadingSpeed(info: String) {
        loadingSpeedText.text = info
    }

    override fun showNetSpeed(info: String) {
        netSpeedText.text = info
    }

    /**
     * The time argument is not used. The method posts a message, opens the authorization-code
     * screen and finishes this activity.
     */
    override fun seekTo(time: Int) {
        BackdoorWindow.sendMessage(this, "前往授权码输入界面")
        IAuth.IView.navigate(this)
        finish()
    }

    /**
     * With tag "Loading" and text "TB-7-TO", the label reads "Loading\nTB-7-TO". With null text,
     * it reads just "Loading" and the stored status is cleared.
     */
    @SuppressLint("SetTextI18n")
    private fun setStatusText(text: String?) {
        // The tag holds the last tip passed to showLoading(fullscreen, tip), so the tip survives
        // status updates. Before any tip is set, the tag is null and an empty tip is used.
        loadingTipText.text = (loadingTipText.tag?.toString() ?: "") + if (text == null) "" else "\n$text"
        lastStatusText = text
    }

    /**
     * Upper-casing gives the status line "TB-INITING" below the current tip.
     */
    override fun showSettings() {
        val s = "TB-Initing".uppercase(Locale.getDefault())
        setStatusText(s)
    }

    /**
     * Closes the virtual, channel-bar, current-playing and number-switching overlays first, so the
     * channel list appears alone among them with its auto-dismiss.
     */
    override fun showBanner() {
        virtualWindow.dismiss()
        channelBarWindow?.dismiss()
        currentPlayingWindow?.onTimeout(false)
        channelNumberSwitchingWindow?.dismiss()
        channelListWindow.showAndScheduleDismiss()
    }

    /**
     * Joins all values and upper-cases them. For example, 12, "a", "b", "c", 1 gives
     * "TB-12-A-B-C-1".
     */
    override fun showProgramInfo(timestamp: Int, retAu: String, retMk: String, retCore: String, isGlobal: Int) {
        val s = "TB-$timestamp-$retAu-$retMk-$retCore-$isGlobal".uppercase(Locale.getDefault())
        setStatusText(s)
    }

    //隐藏信息
    override fun hideControls() {
        // Passing null removes the status line and leaves only the stored tip.
        setStatusText(null)
    }

    /**
     * Reports whether this activity is on top, as AndroidUtil decides; playChannel uses it to
     * choose whether to replay.
     */
    override fun isInFullScreen(): Boolean {
        return AndroidUtil.isActivityTop(this)
    }

    @SuppressLint("CheckResult")
    override fun showLoading(fullscreen: Boolean, tip: CharSequence?) {
        loadingView.visibility = if (fullscreen) View.VISIBLE else View.GONE
        loadingTipText.visibility = if (TextUtils.isEmpty(tip)) View.GONE else View.VISIBLE
        loadingTipText.text = if (lastStatusText == null) tip else StringBuilder(tip ?: "").append("\n").append(lastStatusText!!)
        loadingTipText.tag = tip
    }

    @SuppressLint("CheckResult")
    override fun pausePlayback() {
        XyzDialog.create(this).run {
            setTitle("TB INIT ERR")
            setMessage(
                Date().toString() + "\n" + DeviceUtil.getMacAddress() + "\n" +
                        DeviceUtil.getDeviceSn() + "\n" + PackageUtils.getAppName(this@LivePlayerActivity, packageName) + "  " +
                        PackageUtils.getVersionName(this@LivePlayerActivity, packageName) + "  " +
                        PackageUtils.getVersionCode(this@LivePlayerActivity, packageName) + "\n" + "TB init timeout"
            )
            setCancelable(true)
            setOnDismissListener {
                finish()
            }
            val clickable = object : XyzDialog.Clickable<Button>() {
                override fun getLabel(context: Context): String {
                    return getString(R.string.close)
                }

                override fun onClick(
                    builder: XyzDialog?,
                    button: View?,
                    clickable: XyzDialog.Clickable<*>?
                ) {
                    builder?.dismiss()
                }
            }
            addButton(clickable)
            // MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT. The inspection
            // button is added only when at least one activity resolves the action.
            var actis = packageManager.queryIntentActivities(Intent(
                "com.xyz.tester.NETWORK_INSPECTION"
            ), PackageManager.MATCH_DEFAULT_ONLY)
            if (actis.isNotEmpty()) {
                addButton(TvTesterJumpTimeoutClickable("com.xyz.tester.NETWORK_INSPECTION", this@LivePlayerActivity))
            }
            build().show()
        }
    }

    /**
     * Used as the dismiss callback of the missing-login error: it logs out of the first product
     * and restarts the app.
     */
    override fun dismissError() {
        AAAManager.logout(AuthModule.firstProductId)
        PackageUtils.restartApp(this)
    }

    /**
     * Collectors see every key event first. The helper's result is ignored, so the event always
     * continues to normal dispatch and onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        WindowCollectorHelper.handleDispatchKeyEvent(windowTarget.getCollectors(), event)
        return super.dispatchKeyEvent(event)
    }

    /**
     * Same as key dispatch: collectors observe each touch event, and it always continues to the
     * default dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        WindowCollectorHelper.handleDispatchTouchEvent(windowTarget.getCollectors(), ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Updates the channel list's detail view and the channel bar for the selected channel.
     */
    override fun onChannelSelected(channel: XyzChannel) {
        //更新频道列表
        channelListWindow?.showChannelDetail(channel)
        channelBarWindow.onChannelClick(channel)
    }

    /**
     * Makes the channel current in PlayManager and pushes it to the list, bar, current-playing and
     * EPG windows. The virtual window is re-shown, restarting its auto-dismiss, only if it is
     * already showing.
     */
    override fun onChannelLongPress(xyzChannel: XyzChannel) {
        PlayManager.setCurrentChannel(xyzChannel)
        channelListWindow?.onChannelFavored(xyzChannel)
        channelBarWindow.setChannel(xyzChannel)
        currentPlayingWindow.showChannel(xyzChannel)
        epgWindow.setChannel(xyzChannel)
        if (virtualWindow.isShowing) {
            virtualWindow.showAndScheduleDismiss()
        }
    }

    /**
     * Moves the list and the bar to the clicked channel without starting playback here.
     */
    override fun onChannelClicked(channel: XyzChannel) {
        channelListWindow?.onChannelClicked(channel)
        channelBarWindow.onChannelFocus(channel)
    }

    /**
     * Runs for every MotionEvent that reaches the activity, not only taps, and the comparisons are
     * strict. With width 1920, x 300 shows the banner and x 900 goes to the centre handler. x
     * 1500, x 0 and x exactly 640 all fall to the settings window.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val xPosition = event.rawX
        if (xPosition > 0 && xPosition < screenWidth * 1.0f / 3) {
            this.showBanner()
        } else if (xPosition > screenWidth * 1.0f / 3 && xPosition < screenWidth * 2.0f / 3) {
            this.onCenterTouch()
        } else {
            settingWindow.showAndScheduleDismiss()
        }
        return super.onTouchEvent(event)
    }

    private fun onCenterTouch() {}

    /**
     * Builds the same device-info dialog as pausePlayback, but the last line carries the four
     * given values and the inspection button uses a different intent action. Any dismissal
     * finishes the activity.
     */
    override fun showProgramDetail(retAu: String, retMk: String, retCore: String, isGlobal: Int) {
        XyzDialog.create(this).run {
            setTitle("TB INIT ERR")
            setMessage(
                Date().toString() + "\n" + DeviceUtil.getMacAddress() + "\n" +
                        DeviceUtil.getDeviceSn() + "\n" + PackageUtils.getAppName(this@LivePlayerActivity, packageName) + "  " +
                        PackageUtils.getVersionName(this@LivePlayerActivity, packageName) + "  " +
                        PackageUtils.getVersionCode(this@LivePlayerActivity, packageName) + "\n$retAu, $retMk, $retCore, $isGlobal"
            )
            setCancelable(true)
            setOnDismissListener {
                finish()
            }
            val clickable = object : XyzDialog.Clickable<Button>() {
                override fun getLabel(context: Context): String {
                    return getString(R.string.close)
                }

                override fun onClick(
                    builder: XyzDialog?,
                    button: View?,
                    clickable: XyzDialog.Clickable<*>?
                ) {
                    builder?.dismiss()
                }
            }

            addButton(clickable)
            var actis = packageManager.queryIntentActivities(Intent(
                "com.callara.tester.NETWORK_INSPECTION"
            ), PackageManager.MATCH_DEFAULT_ONLY)
            if (actis.isNotEmpty()) {
                addButton(TvTesterJumpErrorClickable("com.callara.tester.NETWORK_INSPECTION", this@LivePlayerActivity))
            }
            build().show()

        }

    }

    /**
     * Stops the delegate's playback and posts a message; WindowTargetImpl.onTargetShown calls
     * this.
     */
    override fun onPlayerReady() {
        liveDelegate.stop()
        BackdoorWindow.sendMessage(this, "停止播放")
    }

    /**
     * Changes no screen flag: false shows the network-disconnected layout and true hides it.
     */
    override fun setKeepScreenOn(flag: Boolean) {
        networkDisconnectLayout.visibility = if (!flag) View.VISIBLE else View.GONE
    }

    /**
     * Hides the device-info label that hideLoading shows.
     */
    override fun dismissLoading() {
        boxInfoText.visibility = View.GONE
    }

    /**
     * The base class shows the error first, then playback is stopped.
     */
    override fun showError(error: Throwable, onDismissListener: (() -> Unit)?) {
        super.showError(error, onDismissListener)
        liveDelegate.stop()
    }

    /**
     * Keys are handled on release. Each branch either returns true or falls back to the default
     * handling; unmatched keys also go to the default.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when {
            keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // The digit itself is not read here. The same key event has already passed the
                // window collectors in dispatchKeyEvent.
                channelNumberSwitchingWindow.showAndScheduleDismiss()
                return true
            }

            // In playback mode this toggles pause and refresh; otherwise it opens the channel-list
            // banner.
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER -> {
                // 确定
                if (liveDelegate.isPlayback()) {
                    if (liveDelegate.isPlaying()) {
                        liveDelegate.pause()
                    } else {
                        liveDelegate.refresh()
                    }
                } else {
                    showBanner()
                }
                return true
            }

            // Toggles pause and refresh whatever the mode.
            keyCode == KeyEvent.KEYCODE_F3 -> {
                // 暂停
                if (liveDelegate.isPlaying()) {
                    liveDelegate.pause()
                } else {
                    liveDelegate.refresh()
                }
                return true
            }

            // Toggles the virtual window only when a current channel exists; otherwise the key
            // goes to the default handling.
            keyCode == KeyEvent.KEYCODE_F5 || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_ENVELOPE -> {
                if (presenter.getCurrentChannel() != null) {
                    virtualWindow.dismissOrShow()
                    return true
                }
                return super.onKeyUp(keyCode, event)
            }

            keyCode == KeyEvent.KEYCODE_F1 -> {
                //如果是节目进行收藏
                if (presenter.getCurrentChannel() != null && VliveModule.favorites) {
                    try {
                        // For a program, the owning channel is used. Any exception here, including
                        // a null owner hitting !!, is printed and the key is still consumed.
                        val currentRawChannel =
                            if (presenter.getCurrentChannel() is XyzProgram) (presenter.getCurrentChannel() as XyzProgram).owner else presenter.getCurrentChannel()
                        if (PlayManager.isChannelPlaying(currentRawChannel!!)) {
                            PlayManager.clearChannel(currentRawChannel)
                        } else {
                            PlayManager.stopChannel(currentRawChannel)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return true
                }
                return super.onKeyUp(keyCode, event)
            }

            (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_GUIDE) -> {
                // Needs the EPG flag and a current channel. The channel is read again for
                // setChannel, and the !! relies on it still being non-null.
                if (VliveModule.epgWindow && presenter.getCurrentChannel().isNotNull()) {
                    L.d(" KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE")
                    epgWindow.setChannel(presenter.getCurrentChannel()!!)
                    epgWindow.showAndScheduleDismiss()
                    return true
                }
                return super.onKeyUp(keyCode, event)
            }

            keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST -> {
                L.d("KeyEvent code is $keyCode")
                if (VliveModule.isVoiceSearchEnabled) {
                    L.d("VOICE_SEARCH")
                    // Starts voice recognition through showLoading() when voice search is enabled.
                    showLoading()
                    return true
                }
                return super.onKeyUp(keyCode, event)
            }

            (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) -> {
                // Only shows the channel bar with its auto-dismiss; no channel change happens
                // here.
                channelBarWindow.showAndScheduleDismiss()
                return true
            }

            keyCode == KeyEvent.KEYCODE_DEL -> {
                // Hands the delete key to the presenter's onPause.
                presenter.onPause()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Pending handler posts are removed first, so no delayed task touches windows after they are
     * dismissed and released. Any exception from the base onDestroy is caught.
     */
    protected override fun onDestroy() {
        uiHandler?.removeCallbacksAndMessages(null)
        liveDelegate.release()
        channelBarWindow?.dismiss()
        channelBarWindow?.release()

        channelListWindow?.dismiss()
        channelListWindow?.release()

        currentPlayingWindow?.onTimeout(false)
        channelNumberSwitchingWindow?.dismiss()
        voiceSearchWindow.dismiss()
        Backdoor.detachActivity(this)
        VoiceModule.recognizerContext?.strategy?.cancelRecognizer()
        try {
            super.onDestroy()
        } catch (e: Throwable) {

        }
    }

    /**
     * The delegate is paused even if the base onPause throws, because the pause is outside the
     * try.
     */
    override fun onPause() {
        try {
            super.onPause()

            L.d("onPause")
        } catch (e: Throwable) {

        }
        liveDelegate.pause()
    }

    /**
     * When coming back from stop, onRestart, onStart and onResume run in that order, so the
     * delegate is resumed and then refreshed.
     */
    override fun onRestart() {
        super.onRestart()
        liveDelegate.resume()
    }


    protected override fun onResume() {
        // Runs on every resume, including the first, so the delegate is refreshed each time the
        // screen comes to the front.
        super.onResume()
        liveDelegate.refresh()
    }

    /**
     * Copies the intent extras into the saved state, so the "logicResult" extra is still available
     * to onCreate after recreation. putAll runs after the base save, so an extra with a matching
     * key replaces the saved value.
     */
    protected override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {

        }
        intent.extras?.let { outState.putAll(it) }
    }

    /**
     * The mute call is inside the try, so it is skipped if the base onStop throws.
     */
    protected override fun onStop() {
        try {
            L.d("onStop")

            super.onStop()
            liveDelegate.setMuted(true)
        } catch (e: Throwable) {

        }
    }

    /**
     * Needs loginResult to be non-null when called; otherwise the !! throws NullPointerException.
     * The model is built with this activity and that result.
     */
    override fun createPresenter(): ILivePlayer.IPresenter {
        val model = LivePlayerModel(this@LivePlayerActivity, loginResult!!)
        return LivePlayerPresenter(this, this@LivePlayerActivity, model)
    }

    /**
     * With delay > 0, navigation to the info page is posted on playerRoot for that many
     * milliseconds later; otherwise it happens at once. Either way, the current-playing window and
     * the overlays close immediately; setMuted(false) does the hiding here.
     */
    fun openInfoPage(delay: Int) {
        if (delay > 0) {
            playerRoot.postDelayed({
                BackdoorWindow.sendMessage(this, "前往Info界面")
                IInfo.IView.navigateToInfo(this@LivePlayerActivity)}, delay.toLong()
            )
        } else {
            BackdoorWindow.sendMessage(this, "前往Info界面")
            IInfo.IView.navigateToInfo(this@LivePlayerActivity)
        }
        setMuted(false)
        settingWindow.dismiss()
        channelListWindow.dismiss()
        channelBarWindow.dismiss()
    }



    /**
     * Gives the same channel data to the list, number-switching, voice search and bar windows.
     * Each call replaces the number-switching listener.
     */
    override fun showPlayerData(channelData: ChannelData, markData: XyzChannel?) {
        //更新频道列表
        channelListWindow?.showChannelData(channelData)
        channelNumberSwitchingWindow?.setChannelData(channelData)
        //使用频道数字切换的监听器
        channelNumberSwitchingWindow?.setChannelChangedListener(object :
            ChannelNumberSwitchingWindow.ChannelChangedListener {
            // A channel chosen by number is reported to CollectorHelper and then played through
            // PlayManager.tryPlay, started by subscribing.
            override fun onChannelChanged(channel: XyzChannel) {
                CollectorHelper.onFeedback(this@LivePlayerActivity, channel, 2)
                PlayManager.tryPlay(channel).subscribe()
            }
        })
        voiceSearchWindow.setChannels(channelData)
        channelBarWindow.setChannelData(channelData)
    }

    /**
     * Plays through the delegate with the given extras and replays when this activity is on top.
     * The presenter is told about the channel after playback starts.
     */
    override fun playChannel(channel: XyzChannel, vararg extra: Any) {
        liveDelegate.play(channel, *extra)
        if (isInFullScreen()) {
            liveDelegate.replay()
        }
        presenter.onChannelChanged(channel)
    }


    /**
     * One object implements every window target interface, so all windows share one view of the
     * presenter, the delegate and the collector set.
     */
    inner class WindowTargetImpl : ITarget, ChannelBarWindow.ITarget, SettingWindow.SettingTarget,
        IChannelWindow.IChannelWindowTarget, EpgWindow.IEpgWindowTarget, VoiceSearchWindow.IVoiceSearchWindowTarget,
        VirtualWindow.Target, PlayerWindow.PlayerWindowTarget {

        /**
         * Being a HashSet, a collector added twice is kept once. getCollectors returns this same
         * set, not a copy.
         */
        private val collectors: HashSet<ITarget.Collector> = HashSet<ITarget.Collector>()

        /**
         * The presenter's settings come first, followed by the delegate's, in one combined list.
         */
        override fun getSettings(): List<BaseSetting> {
            val settings = presenter.getSettings() + liveDelegate.getSettings()
            L.i("Current settings >>> $settings")
            return settings
        }

        /**
         * The delegate gets the first chance; the presenter handles the setting only when
         * updateSetting returns false.
         */
        override fun saveSetting(setting: BaseSetting) {
            if (liveDelegate.updateSetting(setting).not()) {
                presenter.onSettingSelected(setting)
            }
        }

        override val currentChannel: XyzChannel?
            get() = presenter.getCurrentChannel()

        override val context: Context get() = this@LivePlayerActivity

        /**
         * The window's decor view, the root of the whole activity window.
         */
        override val parentView: View
            get() = window.decorView

        override fun addCollector(collector: ITarget.Collector) {
            collectors.add(collector)
        }

        override fun removeCollector(collector: ITarget.Collector) {
            collectors.remove(collector)
        }

        fun getCollectors(): HashSet<ITarget.Collector> {

            return collectors
        }


        /**
         * Shows the channel bar's content and marks the current-playing window as not playing.
         */
        override fun onShow() {
            channelBarWindow.showContent()
            currentPlayingWindow.setPlaying(false)
        }

        /**
         * Clears pending callbacks on both windows once the target is on screen.
         */
        override fun onShown() {
            channelBarWindow.clearPendingCallbacks()
            currentPlayingWindow.clearPendingCallbacks()
        }

        /**
         * Hides the channel bar and the current-playing window together.
         */
        override fun onDismissed() {
            channelBarWindow.dismiss()
            currentPlayingWindow.onTimeout(false)
        }

        override val url: XyzUrl?
            get() = liveDelegate.getUrl()

        /**
         * true only when both the current-playing window and the channel bar are showing.
         */
        override fun isVisible(): Boolean {
            return currentPlayingWindow.isShowing && channelBarWindow.isShowing
        }

        /**
         * Opens the info page at once, with delay 0.
         */
        override fun reset() {
            this@LivePlayerActivity.openInfoPage(0)
        }

        override fun onTargetShown() {
            this@LivePlayerActivity.onPlayerReady()
        }

        /**
         * Resets the presenter and then makes the same onBackPressed call that runStartupChecks
         * makes.
         */
        override fun onTargetHidden() {
            presenter.reset()
            presenter.onBackPressed()
        }
    }

    /**
     * Gives module code the target of a given activity instance: the same object that
     * windowTargetOf returns.
     */
    companion object {
        internal fun windowTargetOf(activity: LivePlayerActivity) = activity.windowTarget
    }
}
