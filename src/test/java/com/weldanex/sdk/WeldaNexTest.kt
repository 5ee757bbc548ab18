/*
 * Exercises the SDK's public calls (start, trackEvent, trackAdRevenue, setUserId) and asserts on
 * the bodies and headers the collector recorded and on the events.queue file in filesDir. Events
 * go through that file-backed queue: lines left by an earlier process are sent at start, sends
 * made while the collector is unavailable stay queued until a retry succeeds, and refused sends
 * are removed. newProcess between starts checks what persists: device id, first-open time and user
 * id.
 */
package com.weldanex.sdk

import com.weldanex.sdk.internal.EventPayload
import com.weldanex.sdk.internal.QueuedEvent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Start, events, delivery, ad revenue and the user id, through WeldaNex.initialize against the
 * collector stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class WeldaNexTest : SdkHarness() {

    @Test
    fun startCreatesTheDeviceOnceAndIgnoresALaterCall() {
        val statuses = mutableListOf<WeldaNexConfig.Status>()
        start(config(onReady = { statuses.add(it) }))
        // The second start in the same process is ignored, so onReady fires only once.
        start(config(onReady = { statuses.add(it) }))

        assertTrue(WeldaNex.isInitialized)
        assertEquals(1, statuses.size)
        assertTrue(statuses[0].isFirstOpen)
        assertEquals(statuses[0].deviceId, WeldaNex.deviceId())

        // After newProcess, start reports isFirstOpen false but keeps the first run's deviceId and
        // firstOpenAt.
        newProcess()
        start(config(onReady = { statuses.add(it) }))
        assertFalse(statuses[1].isFirstOpen)
        assertEquals(statuses[0].deviceId, statuses[1].deviceId)
        assertEquals(statuses[0].firstOpenAt, statuses[1].firstOpenAt)
    }

    @Test
    fun eventIsSignedAndPostedWithItsHeaders() {
        // An event tracked before start is not held for later; "early" never reaches the
        // collector.
        WeldaNex.trackEvent(WeldaNexEvent("early"))
        start()
        // The event name travels as event_token, revenue stays the exact string "19.99", and a
        // plain event with revenue gets revenue_type "purchase".
        WeldaNex.trackEvent(WeldaNexEvent("purchase", "19.99", "EUR", mapOf("sku" to "A1")))
        awaitSdk()

        assertTrue(events("early").isEmpty())
        val received = collector.received("/event").single { it.body.getString("event_token") == "purchase" }
        assertEquals("app-token", received.body.getString("app_id"))
        assertEquals(WeldaNex.deviceId(), received.body.getString("device_id"))
        assertEquals("19.99", received.body.getString("revenue"))
        assertEquals("purchase", received.body.getString("revenue_type"))
        assertEquals("A1", received.body.getJSONObject("params").getString("sku"))
        // Each post carries an idempotency key, and the user agent begins with the SDK name and
        // VERSION.
        assertNotNull(received.idempotencyKey)
        assertTrue(received.userAgent.startsWith("WeldaNex-Android/${WeldaNex.VERSION}"))
    }

    @Test
    fun eventsLeftByAnEarlierProcessAreSentAtStart() {
        // Builds one queue line by hand from a payload signed with SECRET; at start it must be
        // sent with its stored key "key-1".
        val payload = EventPayload.build("app-token", "device-1", WeldaNexEvent("left"), 1L, SECRET)
        File(app.filesDir, "events.queue").writeText(
            QueuedEvent("key-1", 1L, 3, payload.signature, String(payload.bytes)).encode() + "\n",
        )
        start()
        assertEquals("key-1", collector.received("/event").first().idempotencyKey)
    }

    @Test
    fun eventWaitsInTheQueueWhileTheCollectorIsDownAndIsRetried() {
        // While the collector is unavailable, both the session event and "retried" stay queued as
        // two lines.
        collector.unavailable = true
        start()
        WeldaNex.trackEvent(WeldaNexEvent("retried"))
        awaitSdk()
        val queue = File(app.filesDir, "events.queue")
        assertEquals(2, queue.readLines().size) // the session and the event

        collector.unavailable = false
        // Polls for up to 10 s because the retry is scheduled by the SDK; then exactly one
        // delivery is expected and the queue file is gone.
        val deadline = System.currentTimeMillis() + 10_000
        while (events("retried").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        awaitSdk()
        assertEquals(1, events("retried").size)
        assertFalse(queue.exists())
    }

    @Test
    fun eventRefusedByTheCollectorIsDropped() {
        // With the wrong secret the collector refuses and records nothing, and unlike the
        // unavailable case the event is not kept in the queue.
        start(config(secret = "wrong"))
        WeldaNex.trackEvent(WeldaNexEvent("refused"))
        awaitSdk()
        assertTrue(collector.received.isEmpty())
        assertFalse(File(app.filesDir, "events.queue").exists())
    }

    @Test
    fun adRevenueIsSentAsAnAdRevenueEvent() {
        start()
        // The revenue string is kept digit for digit, the network name lands in
        // params.mediation_network and adUnit in params.ad_unit, with revenue_type "ad".
        WeldaNex.trackAdRevenue(WeldaNexAdRevenue("mediation", "0.001234", "USD", adUnit = "banner-1"))
        awaitSdk()
        val event = events("ad_revenue").single()
        assertEquals("ad", event.getString("revenue_type"))
        assertEquals("0.001234", event.getString("revenue"))
        assertEquals("mediation", event.getJSONObject("params").getString("mediation_network"))
        assertEquals("banner-1", event.getJSONObject("params").getString("ad_unit"))
    }

    @Test
    fun userIdIsSentKeptAcrossStartsAndCleared() {
        start()
        WeldaNex.setUserId("user-42")
        // A user id containing a newline is not applied, so "first" still carries user-42;
        // "second" shows the id survives newProcess.
        WeldaNex.setUserId("bad\nid")
        WeldaNex.trackEvent(WeldaNexEvent("first"))
        newProcess()
        start()
        WeldaNex.trackEvent(WeldaNexEvent("second"))
        // Passing null clears the id, so "third" has no user_id key at all.
        WeldaNex.setUserId(null)
        WeldaNex.trackEvent(WeldaNexEvent("third"))
        awaitSdk()

        assertEquals("user-42", events("first").single().getString("user_id"))
        assertEquals("user-42", events("second").single().getString("user_id"))
        assertFalse(events("third").single().has("user_id"))
    }
}
