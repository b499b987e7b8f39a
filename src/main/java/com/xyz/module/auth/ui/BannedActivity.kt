/*
 * Shows a device-banned screen that fills labels with local device and app details, then starts
 * two background requests. One request writes the device's network location into two labels, and
 * the other loads the first help-config result into the QR image with Glide. Both requests share
 * one CompositeDisposable, which is disposed when the window detaches. The auth button is shown
 * only when AuthModule allows it.
 */
package com.xyz.module.auth.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.support.view.XyzButton
import io.reactivex.disposables.CompositeDisposable
import java.util.Date

class BannedActivity : AppCompatActivity() {
    /**
     * Created lazily on the first add in onCreate; once disposed, any disposable added later is
     * disposed immediately.
     */
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banned)

        // Captured once at creation and not refreshed while the screen stays open.
        findViewById<AppCompatTextView>(R.id.tv_date).text = Date().toString()
        findViewById<AppCompatTextView>(R.id.tv_mac).text = DeviceUtil.getMacAddress()
        findViewById<AppCompatTextView>(R.id.tv_label).text = PackageUtils.getAppName(this, packageName)
        findViewById<AppCompatTextView>(R.id.tv_ver_name).text = PackageUtils.getVersionName(this, packageName)
        findViewById<AppCompatTextView>(R.id.tv_ver_code).text = PackageUtils.getVersionCode(this, packageName).toString()
        findViewById<AppCompatTextView>(R.id.tv_dev_tag).text = SvcHelper.getDeviceInfo()
        findViewById<AppCompatTextView>(R.id.tv_rom).text = SvcHelper.getBuildInfo()
        findViewById<AppCompatTextView>(R.id.tv_sn).text = DeviceUtil.getDeviceSn()

        compositeDisposable.add(
            ServiceProvider.getLocateService().getIpInfo()
                .compose(RxHelper.defaultSchedulers())
                .subscribe({
                    findViewById<AppCompatTextView>(R.id.tv_ip).text = it.query
                    // City A, region B, country C, provider D and address Q give "A B C, D, Q".
                    findViewById<AppCompatTextView>(R.id.tv_locale).text = "${it.city} ${it.regionName} ${it.country}, ${it.isp}, ${it.query}"
                }, {
                    it.printStackTrace()
                })
        )

        compositeDisposable.add(
            ServiceProvider.getAuthService().fetchHelpConfig(AuthModule.getBannedCsCode(), AuthModule.mBannedCsProduct)
                .map { it.result.firstOrNull()?.data }
                .compose(RxHelper.defaultSchedulers())
                .subscribe({
                    if (it != null) {
                        Glide.with(this).load(it).into(findViewById<AppCompatImageView>(R.id.iv_cs_qrcode))
                    }
                }, {
                    it.printStackTrace()
                })
        )

        findViewById<XyzButton>(R.id.btn_close).setOnClickListener {
            finish()
        }
        findViewById<XyzButton>(R.id.btn_auth).setOnClickListener {
            IAuth.IView.navigate(this@BannedActivity, getString(R.string.device_banned))
        }

        findViewById<XyzButton>(R.id.btn_auth).visibility = if (AuthModule.isShowAuthBtnInBannedPage) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops both requests, so a response that arrives after the window is gone never reaches
        // its views.
        compositeDisposable.dispose()
    }
}
