/*
 * Posts a signed body with its headers and reports the outcome as a SendResult.
 */
package com.weldanex.sdk.internal

internal interface HttpPoster {
    fun post(
        url: String,
        body: ByteArray,
        signature: String,
        userAgent: String,
        headers: Map<String, String>,
    ): SendResult
}
