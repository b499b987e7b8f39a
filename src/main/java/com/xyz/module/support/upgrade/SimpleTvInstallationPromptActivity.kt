/*
 * Shows a prompt screen whose install button passes a local APK path to PackageUtils.installApk.
 * ARouter fills the three @Autowired fields from the extras that start puts on the route, so
 * inject must run before the layout is chosen. startWithFile turns a File into its absolute path
 * and hands off to start.
 */
package com.xyz.module.support.upgrade

import android.os.Bundle
import android.widget.Button
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.utils.PackageUtils
import com.xyz.module.support.R
import java.io.File
import kotlin.jvm.JvmField

@Route(path = "/support/page/tv/upgrade/install_prompt", extras = -1)
class SimpleTvInstallationPromptActivity : AppCompatActivity() {
    /**
     * When false, onBackPressed swallows the back key, so the prompt cannot be dismissed that way.
     */
    @Autowired(name = "cancelable")
    @JvmField
    var cancelable = true

    @Autowired(name = "apkFile")
    @JvmField
    var apkFile = ""

    /**
     * Any value not above zero, including the -1 default, selects install_tips_layout; a custom
     * layout must still contain a Button with id btn_install.
     */
    @Autowired(name = "layoutRes")
    @JvmField
    var layoutRes: Int = -1

    override fun onBackPressed() {
        if (cancelable) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this);
        setContentView(if (layoutRes > 0) layoutRes else R.layout.install_tips_layout)
        findViewById<Button>(R.id.btn_install).also { button ->
            button.setOnClickListener {
                PackageUtils.installApk(this@SimpleTvInstallationPromptActivity, this@SimpleTvInstallationPromptActivity.apkFile, false)
            }
        }
    }

    companion object {
        fun startWithFile(
            apkFile: File,
            cancelable: Boolean = true,
            @LayoutRes layoutRes: Int? = null
        ) {
            start(apkFile.absolutePath, cancelable, layoutRes)
        }

        /**
         * A null layoutRes is sent as -1, which onCreate treats as the default layout.
         */
        fun start(apkFile: String, cancelable: Boolean = true, @LayoutRes layoutRes: Int? = null) {
            ARouter.getInstance()
                .build("/support/page/tv/upgrade/install_prompt")
                .withString("apkFile", apkFile)
                .withBoolean("cancelable", cancelable)
                .withInt("layoutRes", layoutRes ?: -1)
                .navigation()
        }
    }
}
