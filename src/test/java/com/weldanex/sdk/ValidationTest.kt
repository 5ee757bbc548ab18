/*
 * Checks, without Robolectric, that the public event, ad-revenue and config constructors throw
 * IllegalArgumentException on bad input, and tests LogLevel ordering and the user id rules.
 */
package com.weldanex.sdk

import com.weldanex.sdk.internal.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The checks on what an app hands the SDK. */
class ValidationTest {
    private fun refused(build: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { build() }
    }

    @Test
    fun eventChecks() {
        refused { WeldaNexEvent(" ") }
        // Revenue must be a plain decimal: exponent form and a missing leading digit are refused,
        // and revenue needs a currency, though a currency alone passes.
        refused { WeldaNexEvent("buy", revenue = "1e3", currency = "EUR") }
        refused { WeldaNexEvent("buy", revenue = ".5", currency = "EUR") }
        refused { WeldaNexEvent("buy", revenue = "19.99") }
        WeldaNexEvent("buy", currency = "EUR")
    }

    @Test
    fun adRevenueChecksAndFields() {
        refused { WeldaNexAdRevenue(" ", "0.1", "USD") }
        refused { WeldaNexAdRevenue("m", "0.1", " ") }
        refused { WeldaNexAdRevenue("m", "1.0E-4", "USD") }
        // More than six decimal places is refused, while the six of 0.001234 pass in the SDK
        // tests.
        refused { WeldaNexAdRevenue("m", "0.1234567", "USD") }

        val event = WeldaNexAdRevenue("m", "0.5", "USD", placement = "home", params = mapOf("mediation_network" to "x"))
            .toEvent()
        // The ad's own fields win over app params of the same name: mediation_network becomes m,
        // and placement is added.
        assertEquals(mapOf("mediation_network" to "m", "placement" to "home"), event.params)
    }

    @Test
    fun configChecksAndCollector() {
        refused { WeldaNexConfig(" ", "secret") }
        refused { WeldaNexConfig("token", "") }
        refused { WeldaNexConfig("token", "secret", endpointOverride = " ") }
        assertEquals(Environment.PRODUCTION.baseUrl, WeldaNexConfig("token", "secret").resolvedBaseUrl)
        assertEquals(
            "http://127.0.0.1:8080",
            WeldaNexConfig("t", "s", Environment.SANDBOX, endpointOverride = "http://127.0.0.1:8080/").resolvedBaseUrl,
        )
        assertTrue(LogLevel.WARN.admits(LogLevel.ERROR))
        assertFalse(LogLevel.WARN.admits(LogLevel.INFO))
        assertFalse(LogLevel.VERBOSE.admits(LogLevel.NONE))
    }

    @Test
    fun userIdChecks() {
        assertEquals("u".repeat(128), UserId.clean("u".repeat(128)))
        assertNull(UserId.clean("u".repeat(129)))
        assertNull(UserId.clean(""))
        assertNull(UserId.clean("a\tb"))
        assertNull(UserId.fromStorage(""))
        assertEquals("user-42", UserId.fromStorage("user-42"))
    }
}
