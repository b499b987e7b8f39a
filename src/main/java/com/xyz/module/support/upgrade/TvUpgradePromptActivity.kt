/*
 * Shows version details for an Upgrade and offers one button. The button installs the APK if it
 * already exists on disk; otherwise it starts a download and closes the screen. start copies the
 * Upgrade's fields into ARouter extras, and inject in onCreate reads them back into the @Autowired
 * fields before the layout and texts are set. The button takes focus after 100 ms, then counts
 * down ten seconds and clicks itself unless the user clicked it first.
 */
package com.xyz.module.support.upgrade

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.utils.PackageUtils
import com.xyz.module.support.R
import java.io.File
import kotlin.jvm.JvmField

@Route(path = "/support/page/tv/upgrade/upgrade_prompt", extras = -1)
class TvUpgradePromptActivity : AppCompatActivity() {
    @Autowired(name = "versionCode")
    @JvmField
    var versionCode = -1L

    @Autowired(name = "versionName")
    @JvmField
    var versionName = ""

    @Autowired(name = "versionDesc")
    @JvmField
    var versionDesc = ""

    @Autowired(name = "url")
    @JvmField
    var url = ""

    @Autowired(name = "md5Checksum")
    @JvmField
    var md5Checksum: String? = null

    /**
     * start sets this to the inverse of Upgrade.getForce, so a forced upgrade ignores the back
     * key.
     */
    @Autowired(name = "cancelable")
    @JvmField
    var cancelable = true

    @Autowired(name = "apkFile")
    @JvmField
    var apkFile = ""

    /**
     * Any value not above zero, including the -1 default, selects upgrade_tips_layout; a custom
     * layout must provide the tv_upgrade_log, tv_ver_info and btn_upgrade ids.
     */
    @Autowired(name = "layoutRes")
    @JvmField
    var layoutRes: Int = -1

    lateinit var upgradeLogView: TextView;
    lateinit var versionInfoView: TextView
    lateinit var upgradeButton: Button

    override fun onBackPressed() {
        if (cancelable) {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this);
        setContentView(if (layoutRes > 0) layoutRes else R.layout.upgrade_tips_layout)
        upgradeLogView = findViewById(R.id.tv_upgrade_log)
        versionInfoView = findViewById(R.id.tv_ver_info)
        upgradeButton = findViewById(R.id.btn_upgrade)

        upgradeLogView.text = versionDesc
        versionInfoView.text = "$versionName    $versionCode"
        upgradeButton.also { button ->
            try {
                val ifFileExists = File(apkFile).exists()
                // The label reads install when the APK file exists and upgrade otherwise; the
                // click handler checks the file again at click time.
                button.text = if (ifFileExists) getString(R.string.install) else getString(R.string.upgrade)
            } catch (e: Exception) {
            }
            // Shared by the click handler and the countdown runnable. Any click sets it, including
            // the automatic one, so no later tick changes the label or clicks again.
            var countdownStopped = false
            button.setOnClickListener {
                countdownStopped = true
                try {
                    if (File(apkFile).exists()) {
                        PackageUtils.installApk(this@TvUpgradePromptActivity, apkFile, false)
                    } else {
                        UpgradeModule.downloadApk(
                            this@TvUpgradePromptActivity.url,
                            this@TvUpgradePromptActivity.md5Checksum
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    // Any failure from installing or downloading is shown to the user as a long
                    // toast with the exception text.
                    Toast.makeText(this@TvUpgradePromptActivity, e.toString(), Toast.LENGTH_LONG).show()
                }

            }
            // The focus request is delayed so that key navigation starts on the button once the
            // layout is shown.
            button.postDelayed(object : Runnable {
                override fun run() {
                    if (!button.isFocused) {
                        button.requestFocus()
                    }
                }
            }, 100)

            // Keeps the plain label, so each tick rebuilds the text instead of appending to the
            // previous countdown.
            button.tag = button.text
            // Counts down once per second on the button, then clicks it automatically.
            button.post(object : Runnable {
                var tick: Int = 0

                val MAX_TICK = 10;
                override fun run() {
                    if (countdownStopped) return
                    // With MAX_TICK 10, the label reads (10) at tick 0 and (0) at tick 10. Ticks
                    // are one second apart, so the automatic click fires about ten seconds after
                    // the first post.
                    button.text = button.tag.toString() + '(' + (MAX_TICK - tick) + ')'
                    if (tick >= MAX_TICK) {
                        button.callOnClick()
                    } else {
                        button.postDelayed(this, 1000)
                        tick++
                    }
                }

            })
        }


    }

    companion object {
        fun startWithFile(
            upgrade: Upgrade,
            apkFile: File,
            @LayoutRes layoutRes: Int? = null
        ) {
            start(upgrade, apkFile.canonicalPath, layoutRes)
        }

        fun start(upgrade: Upgrade, apkFile: String, @LayoutRes layoutRes: Int? = null) {
            // A null layoutRes becomes -1. The new-task flag lets navigation start the activity
            // from a context that is not an activity.
            ARouter.getInstance()
                .build("/support/page/tv/upgrade/upgrade_prompt")
                .withLong("versionCode", upgrade.getVersionCode())
                .withString("versionName", upgrade.getVersionName())
                .withString("versionDesc", upgrade.getDescription())
                .withString("apkFile", apkFile)
                .withString("url", upgrade.getUrl())
                .withString("md5Checksum", upgrade.getMd5CheckSum())
                .withBoolean("cancelable", !upgrade.getForce())
                .withInt("layoutRes", layoutRes ?: -1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .navigation()
        }
    }
}
