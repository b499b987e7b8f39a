/*
 * Asks for permission to install unknown apps and, once it is granted, installs the APK whose path
 * comes in the "file" extra. On API levels below 26, or when the permission is already held, it
 * finishes without installing.
 */
package com.xyz.base.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class InstallStubActivity : androidx.appcompat.app.AppCompatActivity() {
    companion object {
        private const val INSTALL_PERMISSION_REQUEST_CODE = 9009
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${packageName}"))
                startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored and the permission is rechecked directly; any other outcome shows
        // the failure toast.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
            // Throws if the launching intent lacks the "file" extra.
            val filePath = intent.getStringExtra("file")!!
            PackageUtils.installApk(this, filePath, false)
        } else {
            Toast.makeText(this, "Fail to install.", Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
