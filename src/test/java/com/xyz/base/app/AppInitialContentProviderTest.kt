package com.xyz.base.app

import com.xyz.base.app.svc.GoodEggChecker
import com.xyz.base.app.svc.checkGoodEgg
import com.xyz.base.app.svc.goodEgg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInitialContentProviderTest {

    @Test
    fun startUpInitialisesTheDeviceAllowListThatGatesUrls() {
        // Robolectric doesn't create manifest providers itself; Android does at process start
        Robolectric.setupContentProvider(AppInitialContentProvider::class.java)
        // After init the check reads this build's setting: off, so every URL passes the gate
        assertTrue(GoodEggChecker.isGoodEgg())
        assertEquals("http://127.0.0.1/live.m3u8", checkGoodEgg("http://127.0.0.1/live.m3u8"))
        assertEquals("http://127.0.0.1/live.m3u8", "http://127.0.0.1/live.m3u8".goodEgg())
    }
}
