package com.weldanex.sdk.internal

/**
 * A capture yields exactly one of these: data or a failure reason.
 */
internal sealed interface ReferrerResult {

    data class Captured(val data: ReferrerData) : ReferrerResult

    /**
     * [code] carries the raw install referrer response code when there is
     * one; null when no response was received.
     */
    data class Failed(val reason: ReferrerFailure, val code: Int? = null) : ReferrerResult
}
