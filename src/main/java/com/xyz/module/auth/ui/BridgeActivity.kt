/*
 * Full-screen host for a single blocking message, chosen by the routed integer what: auth expired,
 * login changed, illegal network, or auth almost expired. ARouter fills what in onCreate and the
 * matching dialog is shown. Any other value, including the default -1 when no argument is passed,
 * finishes the activity at once. The three error dialogs append device and build details from
 * buildInfoMessage and end the whole process on close, while the almost-expired notice only closes
 * this activity.
 */
package com.xyz.module.auth.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.module.auth.R
import com.xyz.module.support.widget.XyzDialog
import java.util.Date
import kotlin.jvm.JvmField

@Route(path = "/auth/page/tv/empty", extras = -1)
class BridgeActivity: AppCompatActivity() {
    companion object {

    }

    @JvmField
    @Autowired(name = "what")
    var what: Int = -1

    /**
     * Shrinks the text to 80%, italicises it and colours it with colorAccent over its full length.
     * EXCLUSIVE_EXCLUSIVE keeps the newlines appended after it in buildInfoMessage from taking on
     * the style.
     */
    private fun styleText(content: CharSequence): CharSequence {
        val spannable = SpannableString(content)
        spannable.setSpan(RelativeSizeSpan(0.8f), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.ITALIC), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Puts the message first, then a blank line, then one styled line each for the current date,
     * versionName(versionCode), the getMacAddress value, the tail of the serial, the device name
     * and the build info.
     */
    private fun buildInfoMessage(message: CharSequence): CharSequence {
        val stringBuilder = SpannableStringBuilder()
        stringBuilder.append(message)
        stringBuilder.append("\n\n")
        stringBuilder.append(styleText(Date().toString()))
        stringBuilder.append("\n")
        stringBuilder.append(styleText("${PackageUtils.getVersionName(this@BridgeActivity, packageName)}(${PackageUtils.getVersionCode(this, packageName)})"))
        stringBuilder.append("\n")
        stringBuilder.append(styleText(DeviceUtil.getMacAddress()))
        stringBuilder.append("\n")
        val sn = DeviceUtil.getDeviceSn()
        // Only the last 12 characters of the serial are shown. A 20-character serial gives
        // subIndex 8 and characters 8 to 19; a 5-character one gives maxOf(0, -7) = 0, so the
        // whole serial is shown.
        val subIndex = maxOf(0, sn.length - 12)
        val subSn = sn.substring(subIndex, sn.length)
        stringBuilder.append(styleText(subSn))
        stringBuilder.append("\n")
        stringBuilder.append(styleText(SvcHelper.getDeviceName()))
        stringBuilder.append("\n")
        stringBuilder.append(styleText(SvcHelper.getBuildInfo()))
        return stringBuilder
    }

    /**
     * The only dialog that lets the app carry on: OK dismisses it and finishes this activity, and
     * its message carries no device details.
     */
    private fun showAlmostExpiredDialog() {
        val dialog = XyzDialog.create(this)
        dialog.setTitle(R.string.prompt)
        dialog.setMessage(R.string.auth_almost_expired)
        dialog.setCancelable(false)
        dialog.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.ok) ?: ""
            }

            override fun onClick(dialog1: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                dialog1?.dismiss()
                finish()
            }
        })
        dialog.build().show()
    }

    /**
     * Closing calls System.exit(0), ending the whole process rather than just this activity.
     */
    private fun showAuthExpiredDialog() {
        val dialog = XyzDialog.create(this)
        dialog.setTitle(R.string.prompt)
        dialog.setMessage(buildInfoMessage(getString(R.string.auth_expired)))
        dialog.setCancelable(false)
        dialog.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.close) ?: ""
            }

            override fun onClick(dialog1: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                System.exit(0)
            }
        })
        dialog.build().show()
    }

    /**
     * Same exit-on-close dialog as showAuthExpiredDialog, with the illegal-network message and
     * device details.
     */
    private fun showIllegalNetworkDialog() {
        val dialog = XyzDialog.create(this)
        dialog.setTitle(R.string.prompt)
        dialog.setMessage(buildInfoMessage(getString(R.string.illegal_network_and_change)))
        dialog.setCancelable(false)
        dialog.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.close) ?: ""
            }

            override fun onClick(dialog1: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                System.exit(0)
            }
        })
        dialog.build().show()
    }

    /**
     * Same exit-on-close dialog, shown when the account's login has changed.
     */
    private fun showLoginChangedDialog() {
        val dialog = XyzDialog.create(this)
        dialog.setTitle(R.string.prompt)
        dialog.setMessage(buildInfoMessage(getString(R.string.account_login_changed)))
        dialog.setCancelable(false)
        dialog.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.close) ?: ""
            }

            override fun onClick(dialog1: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                System.exit(0)
            }
        })
        dialog.build().show()
    }

    /**
     * Left empty so that back cannot leave the screen while one of the non-cancelable dialogs is
     * waiting for an answer.
     */
    override fun onBackPressed() {
        // no ops
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must happen before the when below; without it, what stays -1 and the activity
        // simply finishes.
        ARouter.getInstance().inject(this)
        L.info("Show for >>> $what")
        when(what) {
            0 -> showAuthExpiredDialog()
            1 -> showLoginChangedDialog()
            2 -> showIllegalNetworkDialog()
            3 -> showAlmostExpiredDialog()
            else -> finish()
        }
    }
}
