/*
 * Checks what startApp leads to. It covers the values VliveModule.init leaves behind and a working
 * channel_list disk cache. It checks that the AAA service connection is bound when the launcher
 * package is installed. It checks that TestApp derives the device serial from the MAC.
 */
package com.callara.vlive.app

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.launcher.aaaservice.AAAService
import com.callara.vlive.config.LocalConfigManager
import com.xyz.aaaservice.support.AAAManager
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.diskcache.EzCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The application start: App.onCreate and the live module it initialises.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartTest {

    @Test
    fun startInitsTheLiveModuleAndWhatItReads() {
        startApp()
        // VliveModule.init ran: its switches, the project id and the local config are there
        assertEquals("list", VliveModule.channelWindow)
        // The expected values are what init reads for this build: a "list" channel window,
        // favorites on, 0.5 voice similarity, the "ezlive" project id and a default scale of 1.
        assertEquals(true, VliveModule.favorites)
        assertEquals(0.5f, VliveModule.voiceSimilarity)
        assertEquals("ezlive", TvLiveModule.getProjectId())
        assertEquals(1, LocalConfigManager.settingConfig!!.getDefaultScale())
        // and the disk cache the channel lists live in
        EzCache.open("channel_list").put("k", "v")
        assertEquals("v", EzCache.open("channel_list").get("k"))
    }

    @Test
    fun startBindsTheLaunchersAaaServiceWhenInstalled() {
        val context = RuntimeEnvironment.getApplication()
        // The package must be installed before start; the test expects AAAManager to be bound only
        // when it is.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.callara.launcher.aaaservice" })
        // Robolectric runs no service, so binding this component hands back the binder from
        // AAAService.onBind.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName("com.callara.launcher.aaaservice", AAAService::class.java.name), AAAService().onBind(null))
        startApp()
        // AAAManager itself is the ServiceConnection, so finding it among the bound connections
        // shows that start bound the service.
        assertTrue(AAAManager in shadowOf(context).boundServiceConnections)
    }

    @Test
    fun testAppMakesTheSerialFromTheMac() {
        val sn = DeviceUtil.getDeviceSn(startApp(TestApp()))
        // The serial must equal md5Encode32 of DeviceUtil's MAC address, read after TestApp has
        // started.
        assertEquals(EncodeUtil.md5Encode32(DeviceUtil.getMacAddress()), sn)
    }
}
