package com.callara.vlive.app

import android.os.Looper
import com.callara.vlive.LiveProductCfgManager
import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.config.LocalConfigManager
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendServer
import java.io.File
import java.nio.file.Files

/**
 * The application start, as the manifest names it, against the backend stand-in on the port the
 * resources name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val data = Files.createTempDirectory("backend").toFile()
            File("stubs/backend").copyRecursively(data, overwrite = true)
            File(data, "products.json").writeText("""[{"productKey": "live", "productName": "ezlive",
                "extendData": "# tvbus\ntvbus_doh_list=https://127.0.0.1/dns-query\nlang = en\n"}]""")
            server = BackendServer.start(data, 8088)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.stop()
    }

    @Test
    fun startInitsTheLiveModuleWithItsLocationAndProductConfig() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // VliveModule.init ran: its switches, the project id and the local config are there
        assertEquals("list", VliveModule.channelWindow)
        assertEquals(true, VliveModule.favorites)
        assertEquals("ezlive", TvLiveModule.getProjectId())
        assertEquals(1, LocalConfigManager.settingConfig!!.getDefaultScale())

        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (TvLiveModule.getIpApiBean() != null && LiveProductCfgManager.getTvbusDohList() != null) return@repeat
            Thread.sleep(10)
        }
        assertEquals("Localhost", TvLiveModule.getIpApiBean()?.city)
        assertEquals("https://127.0.0.1/dns-query", LiveProductCfgManager.getTvbusDohList())
    }

    @Test
    @Config(application = TestApp::class)
    fun testAppMakesTheSerialFromTheMac() {
        val sn = DeviceUtil.getDeviceSn(RuntimeEnvironment.getApplication())
        assertEquals(EncodeUtil.md5Encode32(DeviceUtil.getMacAddress()), sn)
    }
}
