/*
 * Checks PackageUtils.installApk in two phases on one app. Without the install permission, it
 * returns false and starts InstallStubActivity with the APK path in the file extra. Once the
 * shadow package manager allows installs, installing by path returns true and opens one
 * PackageInstaller session.
 */
package com.xyz.base.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageUtilsTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun installAsksForThePermissionFirstThenCommitsASession() {
        // Sixteen zero bytes are enough to give the file a path and some content for these calls.
        val apk = File(app.cacheDir, "a.apk").apply { writeBytes(ByteArray(16)) }
        assertFalse(PackageUtils.installApk(app, apk, false))
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(InstallStubActivity::class.java.name, asked.component?.className)
        assertEquals(apk.absolutePath, asked.getStringExtra("file"))

        // The permission is granted only after the first call, so that call takes the branch that
        // asks for it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(PackageUtils.installApk(app, apk.absolutePath, false))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }
}
