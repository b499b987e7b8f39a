package com.xyz.base.app

import com.xyz.base.app.svc.GoodEggChecker
import com.xyz.base.app.svc.checkGoodEgg
import com.xyz.base.app.svc.goodEgg
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
        // Without init the check would read as disabled and pass every device. After init the
        // check is on, and this device's tag is not on the (empty) list.
        assertFalse(GoodEggChecker.isGoodEgg())
        assertNull(checkGoodEgg("http://127.0.0.1/live.m3u8"))
        assertNull("http://127.0.0.1/live.m3u8".goodEgg())
    }
}
