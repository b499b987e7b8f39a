/*
 * Checks SvcSec, made with the application context, a MAC, a serial and a tag. Requests come back
 * with those three values appended, and the channel-category parameter is the Base64 of its query
 * string. Responses open only when valid, and an independent response must start with the serial.
 * After deinit, calls throw.
 */
package com.callara.crypt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SvcSecTest {

    /**
     * These three strings are what requests add: "AA:BB" goes out as appid=AA%3ABB and "t|1" as
     * tag=t%7C1.
     */
    private val sec = SvcSec(RuntimeEnvironment.getApplication(), "AA:BB", "SN1", "t|1")

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun requestsCarryTheArgumentsAndTheInitIdentity() {
        val body = sec.encrypt_requeset("code=1&mac=AA:BB")
        // Only the appended values are percent-encoded. The caller's own "mac=AA:BB" comes back as
        // it was passed.
        assertEquals("code=1&mac=AA:BB&appid=AA%3ABB&svr_code=SN1&tag=t%7C1", sec.decrypt_requeset(body))
        assertEquals(
            b64("action=channel_category&token=tk&id=7&product=p%20x&appid=AA%3ABB&svr_code=SN1&tag=t%7C1"),
            sec.get_channel_category_param("tk", "7", "p x")
        )
    }

    @Test
    fun responsesAreOpenedOnlyWhenValid() {
        assertEquals("{\"tag\":\"t|1\",\"名\":1}", sec.decrypt_response(b64("{\"tag\":\"t|1\",\"名\":1}")))
        assertThrows(Exception::class.java) { sec.decrypt_response("not base64!") }
        // The first line must equal the serial "SN1", and only what follows it is returned. With
        // "SN2" the call throws.
        assertEquals("{}", sec.decrypt_independent_response(b64("SN1\n{}")))
        assertThrows(Exception::class.java) { sec.decrypt_independent_response(b64("SN2\n{}")) }
    }

    @Test
    fun callsAfterDeinitFail() {
        sec.deinit()
        assertThrows(Exception::class.java) { sec.encrypt("x", 0) }
    }
}
