/*
 * Checks that isIpAddress and isIp accept IPv4 and IPv6 literals but reject an out-of-range octet
 * and a host name.
 */
package com.xyz.base.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IpUtilsTest {

    @Test
    fun ipLiteralsAreRecognisedWithoutLookup() {
        assertTrue(isIpAddress("192.168.1.20"))
        assertTrue("::1".isIp())
        assertFalse(isIpAddress("256.1.1.1"))
        assertFalse(isIpAddress("example.com"))
    }
}
