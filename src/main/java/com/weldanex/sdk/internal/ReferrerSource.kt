package com.weldanex.sdk.internal

/**
 * Source of the install referrer.
 */
internal interface ReferrerSource {

    /**
     * Failures come back as ReferrerResult.Failed with a reason.
     */
    fun capture(): ReferrerResult
}
