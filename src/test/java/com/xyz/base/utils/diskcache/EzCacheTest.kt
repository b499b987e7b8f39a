/*
 * Checks EzCache, a named disk cache obtained through EzCache.open once EzCache.init has the
 * application. Values survive a close and a reopen under the same name, and remove and clear drop
 * entries. getUnexpired returns the default once an entry is older than the given timeout, and
 * deletes the entry only when told to.
 */
package com.xyz.base.utils.diskcache

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EzCacheTest {

    @Before
    fun setUp() {
        // init runs before every test, ahead of any open call.
        EzCache.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun keepsValuesAcrossCloseAndReopen() {
        val cache = EzCache.open("t_keep")
        assertTrue(cache.put("list", listOf("a", "b")))
        cache.putString("s", "text")
        cache.close()

        val reopened = EzCache.open("t_keep")
        assertEquals(listOf("a", "b"), reopened.getOrDefault<String>("list", emptyList()))
        assertEquals("text", reopened.getString("s", ""))
        assertEquals("def", reopened.getString("missing", "def"))
        // put returns false for a value it cannot serialize, such as a plain Any.
        assertFalse(reopened.put("notSerializable", Any()))
    }

    @Test
    fun removeAndClearDropEntries() {
        val cache = EzCache.open("t_remove")
        cache.putString("a", "1")
        cache.putString("b", "2")
        cache.remove("a")
        assertFalse(cache.contains("a"))
        assertTrue(cache.contains("b"))
        cache.clear()
        assertNull(cache.get("b"))
    }

    @Test
    fun getUnexpiredAnswersOnlyWithinTimeout() {
        val cache = EzCache.open("t_expiry")
        cache.putString("ip", "10.0.0.1")
        assertEquals("10.0.0.1", cache.getUnexpired("ip", 60_000L, false, ""))
        // After 20 ms the entry is older than the 5 ms timeout but still well within 60 000 ms.
        Thread.sleep(20)
        assertEquals("", cache.getUnexpired("ip", 5L, false, ""))
        assertTrue(cache.contains("ip"))
        // With the third argument true, the stale entry is also removed, as contains shows next;
        // with false it stayed.
        assertEquals("", cache.getUnexpired("ip", 5L, true, ""))
        assertFalse(cache.contains("ip"))
    }
}
