package com.xyz.base.utils

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

object PackageUtils {

    /** The version code of an installed package, -1 when it is not installed */
    fun getVersionCode(context: Context, packageName: String): Long = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }

    fun getInstalledVersionCode(context: Context, packageName: String): Long = getVersionCode(context, packageName)

    fun getVersionName(context: Context, packageName: String): String = try {
        context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    fun getAppName(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    /** md5 of the first signing certificate; the package name when there is none */
    @Suppress("DEPRECATION")
    fun getAppIdentifier(context: Context, packageName: String): String = try {
        context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            .signatures?.firstOrNull()?.let { EncodeUtil.md5Encode32(it.toByteArray()) } ?: packageName
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

    /** A short tag of the package, safe in file names */
    fun getPackageTag(context: Context, packageName: String): String =
        EncodeUtil.md5Encode16(getAppIdentifier(context, packageName))

    fun getArchivePackageName(context: Context, path: String): String? =
        context.packageManager.getPackageArchiveInfo(path, 0)?.packageName

    /** The version code of an apk file, -1 when it can't be read */
    fun getArchiveVersionCode(context: Context, path: String): Long =
        context.packageManager.getPackageArchiveInfo(path, 0)?.let { PackageInfoCompat.getLongVersionCode(it) } ?: -1L

    fun restartApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }

    fun clearData(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()

    fun installApk(context: Context, file: File, silent: Boolean): Boolean = installApk(context, file.absolutePath, silent)

    /**
     * Silent: `pm install` through the shell. Otherwise a PackageInstaller session whose result
     * goes to InstallResultReceiver; without the install permission (API 26+) InstallStubActivity
     * asks for it first and then calls this again.
     */
    fun installApk(context: Context, path: String, silent: Boolean): Boolean {
        if (silent) return CommandUtil.installApk(path, context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(context, InstallStubActivity::class.java).putExtra("file", path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return false
        }
        return try {
            val installer = context.packageManager.packageInstaller
            val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sessionId).use { session ->
                val file = File(path)
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                session.commit(
                    PendingIntent.getBroadcast(context, sessionId, Intent(context, InstallResultReceiver::class.java), flags).intentSender
                )
            }
            true
        } catch (e: Exception) {
            L.warn("install $path", e)
            false
        }
    }
}
