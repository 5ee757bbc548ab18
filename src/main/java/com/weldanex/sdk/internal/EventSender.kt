/*
 * Posts one queued event to the event endpoint with its stored signature and idempotency key, logs
 * retryable failures, and returns the result unchanged.
 */
package com.weldanex.sdk.internal

import android.os.Build
import com.weldanex.sdk.WeldaNex

/**
 * The device fields default from Build, falling back to empty strings when null, and go into the
 * User-Agent on each post.
 */
internal class EventSender(
    private val baseUrl: String,
    private val logger: Logger,
    private val http: HttpPoster,
    private val osVersion: String = Build.VERSION.RELEASE ?: "",
    private val deviceModel: String = Build.MODEL ?: "",
    private val sdkVersion: String = WeldaNex.VERSION,
) {
    fun send(record: QueuedEvent): SendResult {
        val result = http.post(
            url = "$baseUrl/event",
            body = record.body.toByteArray(Charsets.UTF_8),
            signature = record.signature,
            userAgent = UserAgent.build(sdkVersion, osVersion, deviceModel),
            headers = mapOf("Idempotency-Key" to record.idempotencyKey),
        )
        // Only retryable results are logged; all other results are returned without a log line.
        if (result is SendResult.Retryable) {
            logger.debug("event ${record.idempotencyKey} not delivered: ${result.detail}")
        }
        return result
    }
}
