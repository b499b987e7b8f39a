/*
 * Runs the upgrade flow end to end against a local backend server that serves one release of this
 * app from a temporary folder. Creating a launcher activity after UpgradeModule.init starts a
 * version check. A newer version code leads to TvUpgradePromptActivity, whose button downloads the
 * APK; SimpleTvInstallationPromptActivity then gets the file path, and its install button starts
 * InstallStubActivity. A version code that is not newer starts nothing until a newer release is
 * written and checkUpgrade runs again.
 */
package com.xyz.module.support.upgrade

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.callara.vlive.start.ShadowDexFile
import com.liulishuo.okdownload.OkDownloadProvider
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.service.ServiceLayerTest
import com.xyz.base.utils.InstallStubActivity
import com.xyz.module.support.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDexFile::class])
class UpgradeModuleTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    /**
     * Content of the served APK, compared byte for byte with the downloaded file.
     */
    private val apk = "new version".toByteArray()

    /**
     * Lazy, so the folder is made only after the TemporaryFolder rule has created its root.
     */
    private val data by lazy { folder.newFolder("backend") }

    /** The backend stand-in with one release of this app under the given version code. */
    private fun release(versionCode: Int) {
        File(data, "files").mkdirs()
        File(data, "files/new.apk").writeBytes(apk)
        // The version code is written as a string, and the desc line of versionDescribe is the
        // text the prompt shows as its upgrade log.
        File(data, "apps.json").writeText(
            """[{"bundleId": "${app.packageName}", "versionCode": "$versionCode", "versionNo": "1.1", "file": "new.apk",
               "versionDescribe": "desc=Better\nforce=false"}]"""
        )
        // The server and service layer are set up once. A second call only rewrites the files, and
        // the test relies on the running server reading them anew.
        if (::server.isInitialized) return
        server = BackendServer.start(data, 0)
        ServiceLayerTest.pointAt("http://127.0.0.1:${server.port}/")
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    }

    @Before
    fun setUp() {
        // okdownload's provider, which the manifest declares, hands okdownload its context.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        // A device id for the service layer's sign-in, as a device has one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )
        // Binding to UpgradeService returns this in-process binder instead of going through the
        // system.
        val service = Robolectric.buildService(UpgradeService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UpgradeService::class.java), service.onBind(Intent())
        )
        ARouter.openDebug() // so that destroy() clears the route tables for the next test
        ARouter.init(app)
    }

    @After
    fun tearDown() {
        ARouter.getInstance().destroy()
        // server is lateinit, and every test here calls release, so it is set by the time tearDown
        // runs.
        server.stop()
    }

    /**
     * The upgrade check is expected to follow from a launcher activity being created after init.
     */
    private fun openLauncher() {
        UpgradeModule.init(app)
        Robolectric.buildActivity(
            Activity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).create()
    }

    /** Runs the main looper while the check, the download and the router work on their threads. */
    private fun nextStarted(): Intent? {
        // Up to 250 rounds of idling plus a 20 ms sleep, about 5 s, returning the first started
        // activity's intent, or null if none starts.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun newerVersionIsPromptedDownloadedCheckedAndHandedToTheInstaller() {
        release(versionCode = 2)
        openLauncher()

        val prompt = nextStarted()!!
        assertEquals(TvUpgradePromptActivity::class.java.name, prompt.component!!.className)
        val activity = Robolectric.buildActivity(TvUpgradePromptActivity::class.java, prompt).setup().get()
        assertEquals("Better", activity.findViewById<TextView>(R.id.tv_upgrade_log).text.toString())
        // Version name and version code, joined by four spaces.
        assertEquals("1.1    2", activity.findViewById<TextView>(R.id.tv_ver_info).text.toString())
        // Pressing the button (it presses itself after its countdown) downloads the APK.
        activity.findViewById<Button>(R.id.btn_upgrade).performClick()

        val install = nextStarted()!!
        assertEquals(SimpleTvInstallationPromptActivity::class.java.name, install.component!!.className)
        val file = File(install.getStringExtra("apkFile")!!)
        // The downloaded file holds exactly the served bytes.
        assertEquals(String(apk), file.readText())
        val installActivity = Robolectric.buildActivity(SimpleTvInstallationPromptActivity::class.java, install).setup().get()
        installActivity.findViewById<Button>(R.id.btn_install).performClick()
        assertEquals(InstallStubActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun noNewerVersionShowsNothing() {
        release(versionCode = 1)
        openLauncher()
        // Version code 1 counts as not newer, so nothing starts within the 5 s wait.
        assertNull(nextStarted())
        // The same check finds the release once the server holds a newer one.
        release(versionCode = 2)
        UpgradeModule.checkUpgrade()
        assertEquals(TvUpgradePromptActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
