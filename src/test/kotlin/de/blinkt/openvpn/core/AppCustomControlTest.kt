/*
 * Checks that AppCustomControl.parseAccMessage reads a protocol, a fragment flag (1 is true) and a
 * Base64 payload from comma-separated fields, and that it throws when there are too few fields.
 */
package de.blinkt.openvpn.core

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.function.ThrowingRunnable
import org.junit.Assert.assertThrows

class AppCustomControlTest {
    @Test
    fun anAccMessageIsParsedAndAMalformedOneThrows() {
        val payload = "hello, tunnel".toByteArray()
        val message = AppCustomControl.parseAccMessage("cc,1," + Base64.getEncoder().encodeToString(payload))
        assertEquals("cc", message.protocol)
        assertTrue(message.fragment)
        assertArrayEquals(payload, message.message)
        // An empty third field still parses, so only a missing field counts as malformed.
        assertFalse(AppCustomControl.parseAccMessage("cc,0,").fragment)
        assertThrows(IllegalArgumentException::class.java, ThrowingRunnable { AppCustomControl.parseAccMessage("cc,1") })
    }
}
