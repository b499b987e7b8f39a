/*
 * Shows a dialog saying the user has been inactive, offering to restart or close the app. The
 * dialog cannot be cancelled, and back is ignored, so the user has to pick one of the two buttons.
 */
package com.xyz.module.support

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.xyz.base.utils.PackageUtils
import com.xyz.module.support.widget.XyzDialog

class NoUserOptPromptActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dialogBuilder = XyzDialog.create(this)
        dialogBuilder.setTitle(R.string.prompt)
        dialogBuilder.setMessage(getString(R.string.no_user_opt_pls_restart))
        dialogBuilder.setCancelable(false)

        dialogBuilder.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.restart) ?: ""
            }

            override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                // The view is force-unwrapped, so a null view throws here before the app restarts.
                PackageUtils.restartApp(view!!.getContext());
                dialog?.dismiss()
            }
        })
        dialogBuilder.addButton(object : XyzDialog.Clickable<Button>() {
            override fun getLabel(context: Context?): String {
                return context?.getString(R.string.close) ?: ""
            }

            override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                // Ends the whole process immediately; no dismiss or activity finish happens first.
                System.exit(0)
            }
        })
        dialogBuilder.build().show()
    }

    /**
     * Left empty so back neither closes the activity nor skips the choice.
     */
    override fun onBackPressed() {
    }
}
