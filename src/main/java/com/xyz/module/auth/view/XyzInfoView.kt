/*
 * Inflates an info panel and refills its text fields each time the panel is attached to a window,
 * showing the current date, the product list, the MAC address, the device serial number, the
 * device tag and the build info.
 */
package com.xyz.module.auth.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView

import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R

import java.util.Date

class XyzInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_info, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A failure stops at that call: fields already filled keep their new values and the later
        // fields keep whatever text they had before.
        try {
            findViewById<AppCompatTextView>(R.id.tv_date).text = Date(System.currentTimeMillis()).toString()
            // The products are joined with the default ", " separator.
            findViewById<AppCompatTextView>(R.id.tv_prods).text = AuthModule.getProducts.joinToString()
            DeviceUtil.also {
                findViewById<AppCompatTextView>(R.id.tv_mac).text = it.getMacAddress()
                findViewById<AppCompatTextView>(R.id.tv_dev_sn).text = it.getDeviceSn(context)
            }
            findViewById<AppCompatTextView>(R.id.tv_dev_tag).text = SvcHelper.getDeviceInfo()
            findViewById<AppCompatTextView>(R.id.tv_rom_sw).text = SvcHelper.getBuildInfo()
        } catch (e: Exception) {
            // Device info is optional; failures leave the fields unset
        }
    }
}
