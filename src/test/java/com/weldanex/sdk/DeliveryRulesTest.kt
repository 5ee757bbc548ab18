/*
 * Tests the delivery rules without starting the SDK. The dispatcher works over a queue file capped
 * at three records, and its send records each idempotency key and answers from a map, with 200 as
 * the default. Its schedule only collects retries, and jitter is fixed at 0, so delays are exact.
 * A retry runs only when a test calls a collected task itself.
 */
package com.weldanex.sdk

import com.weldanex.sdk.internal.Backoff
import com.weldanex.sdk.internal.EventDispatcher
import com.weldanex.sdk.internal.EventQueue
import com.weldanex.sdk.internal.Logger
import com.weldanex.sdk.internal.QueuedEvent
import com.weldanex.sdk.internal.SendResult
import com.weldanex.sdk.internal.Transport
import com.weldanex.stubs.CollectorStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules delivery rests on: the dispatcher's stop, drop and retry, backoff, the queue, the transport. */
@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    private val logger = Logger(LogLevel.DEBUG)
    /**
     * A fresh temp path whose file is deleted, so the queue starts empty.
     */
    private val file = File.createTempFile("events", ".queue").apply { delete() }
    private val queue = EventQueue(file, logger, maxRecords = 3)
    private val answers = mutableMapOf<String, SendResult>()
    private val sent = mutableListOf<String>()
    private val retries = mutableListOf<Pair<Long, () -> Unit>>()
    private val dispatcher = EventDispatcher(
        queue,
        send = { sent.add(it.idempotencyKey); answers[it.idempotencyKey] ?: SendResult.Success(200, "") },
        logger = logger,
        schedule = { delay, task -> retries.add(delay to task) },
        jitter = { 0.0 },
    )

    private fun record(key: String, attempts: Int = 0) = QueuedEvent(key, 1L, attempts, "sig", "{}")

    @Test
    fun retryableFailureStopsTheDrainAndSchedulesOneRetry() {
        answers["b"] = SendResult.Retryable("HTTP 503")
        listOf("a", "b", "c").forEach { queue.append(record(it)) }
        dispatcher.drain()
        dispatcher.enqueue(record("d"))

        // The drain stops at b, so c is never sent, and d, enqueued after the failure, waits
        // behind b instead of going out at once.
        assertEquals(listOf("a", "b"), sent)
        assertEquals(listOf("b", "c", "d"), queue.readAll().map { it.idempotencyKey })
        // b's stored attempt count went from 0 to 1.
        assertEquals(1, queue.readAll()[0].attempts)
        assertEquals(1, retries.size)
        // With jitter 0 a delay is half the full one: BASE_MILLIS / 2 for the first retry, just as
        // attempt 3 gives 4000 ms against 8000 at jitter 1.
        assertEquals(Backoff.BASE_MILLIS / 2, retries[0].first)

        answers.remove("b")
        // Running the collected retry resends b, then everything behind it in order, emptying the
        // queue.
        retries[0].second()
        assertEquals(listOf("a", "b", "b", "c", "d"), sent)
        assertTrue(queue.readAll().isEmpty())
    }

    @Test
    fun rejectedEventsAndEventsOnTheirLastAttemptAreDropped() {
        answers["r"] = SendResult.Rejected(401, "bad signature")
        answers["old"] = SendResult.Retryable("no network")
        queue.append(record("r"))
        // With 19 attempts behind it, this failure is its last, so old is dropped; the drain still
        // stops there, leaving next queued with one retry scheduled.
        queue.append(record("old", attempts = 19))
        queue.append(record("next"))
        dispatcher.drain()

        assertEquals(listOf("next"), queue.readAll().map { it.idempotencyKey })
        assertEquals(1, retries.size)
    }

    @Test
    fun backoffDoublesAndIsCapped() {
        // Delays double per attempt up to MAX_MILLIS; attempts 9 and Int.MAX_VALUE are capped
        // without overflowing, and attempt 0 is refused.
        assertEquals(8_000L, Backoff.delayMillis(3, 1.0))
        assertEquals(4_000L, Backoff.delayMillis(3, 0.0))
        assertEquals(Backoff.MAX_MILLIS, Backoff.delayMillis(9, 1.0))
        assertEquals(Backoff.MAX_MILLIS, Backoff.delayMillis(Int.MAX_VALUE, 1.0))
        assertThrows(IllegalArgumentException::class.java) { Backoff.delayMillis(0, 0.5) }
    }

    @Test
    fun queueKeepsTheNewestAndSkipsUnreadableLines() {
        // With maxRecords 3 the fourth append pushes out the oldest record.
        listOf("1", "2", "3", "4").forEach { queue.append(record(it)) }
        assertEquals(listOf("2", "3", "4"), queue.readAll().map { it.idempotencyKey })

        queue.replaceAll(listOf(record("x")))
        // Neither appended line reads as a record, so reading skips both and returns only x.
        file.appendText("not a record\nk\tlate\t0\tsig\t{}\n")
        assertEquals(listOf("x"), queue.readAll().map { it.idempotencyKey })
    }

    @Test
    fun transportSortsAnswersIntoResults() {
        val transport = Transport(logger)
        // Signed with "bad", so the collector refuses it with 401.
        fun post(url: String) = transport.post(url, "{}".toByteArray(), "bad", "ua", emptyMap())
        CollectorStub(SECRET).use { collector ->
            assertEquals(SendResult.Rejected(401, """{"error":"bad signature"}"""), post("${collector.baseUrl}/event"))
            collector.unavailable = true
            assertEquals(SendResult.Retryable("HTTP 503"), post("${collector.baseUrl}/event"))
        }
        // Nothing listens on port 1 here, so the connection fails with an IOException that becomes
        // Retryable.
        assertTrue(post("http://127.0.0.1:1/event") is SendResult.Retryable)
    }
}
