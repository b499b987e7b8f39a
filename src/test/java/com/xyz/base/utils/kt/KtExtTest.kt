/*
 * Checks that firstNonBlank returns the first value that is neither null nor blank, else an empty
 * string, and that normalizeText maps full-width characters to ASCII, collapses whitespace and
 * trims.
 */
package com.xyz.base.utils.kt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KtExtTest {

    @Test
    fun firstNonBlankSkipsBlankAndNull() {
        assertEquals("b", "  ".firstNonBlank(null, "b", "c"))
        assertEquals("", null.firstNonBlank())
    }

    @Test
    fun normalizeTextFoldsWidthAndSpaces() {
        assertEquals("CCTV 1", "ＣＣＴＶ \t １ ".normalizeText())
        assertNull(null.normalizeText())
    }
}
