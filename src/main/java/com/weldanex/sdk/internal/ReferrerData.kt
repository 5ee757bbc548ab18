/*
 * Holds the install referrer details copied out after a successful read.
 */
package com.weldanex.sdk.internal

internal data class ReferrerData(
    val referrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val googlePlayInstant: Boolean,
)
