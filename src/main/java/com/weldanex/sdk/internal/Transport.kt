/*
 * Sends one POST with the body's signature in the X-Signature header and sorts the HTTP outcome
 * into three results: 2xx is success, 408, 429 and 5xx are worth retrying, and other statuses are
 * refused. An IOException while opening or during the exchange is also retryable, and once opened
 * the connection is disconnected on every path.
 */
package com.weldanex.sdk.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts one signed body over HttpURLConnection and sorts the answer into a [SendResult].
 */
internal class Transport(private val logger: Logger) : HttpPoster {

    override fun post(
        url: String,
        body: ByteArray,
        signature: String,
        userAgent: String,
        headers: Map<String, String>,
    ): SendResult {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (error: IOException) {
            return SendResult.Retryable("could not open $url: $error")
        }
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty(SIGNATURE_HEADER, signature)
            connection.setRequestProperty("User-Agent", userAgent)
            // Extra headers are set after the fixed ones, so one with the same name replaces it.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            val taken = status in 200..299
            // Non-2xx answers are read from the error stream, which can be null; the answer is
            // then the empty string.
            val stream = if (taken) connection.inputStream else connection.errorStream
            val answer = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            logger.debug("POST $url answered $status")
            when {
                taken -> SendResult.Success(status, answer)
                // E.g. 503 gives Retryable("HTTP 503") and 401 gives Rejected with the collector's
                // body, as the delivery tests check.
                status == 408 || status == 429 || status >= 500 -> SendResult.Retryable("HTTP $status")
                else -> SendResult.Rejected(status, answer)
            }
        } catch (error: IOException) {
            // No connection, a time-out or a broken stream: the request may succeed later.
            SendResult.Retryable(error.toString())
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val SIGNATURE_HEADER = "X-Signature"
        const val TIMEOUT_MILLIS = 15_000
    }
}
