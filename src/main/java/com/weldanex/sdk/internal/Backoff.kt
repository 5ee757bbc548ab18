package com.weldanex.sdk.internal

/**
 * Decides how long to wait before the next retry of a failed delivery.
 */
internal object Backoff {
    /** First retry waits this long (milliseconds). Doubles each failure. */
    const val BASE_MILLIS = 2_000L

    /** Never wait longer than this (milliseconds). */
    const val MAX_MILLIS = 5 * 60 * 1_000L

    /**
     * The delay before retry number [failures] (1 for the first retry after
     * one failure, 2 for the next, …).
     *
     * The delay doubles from [BASE_MILLIS] and is capped at [MAX_MILLIS].
     * [jitter] must be in `[0, 1]` and spreads retries out.
     *
     * The delay lands in `[cap/2, cap]` where `cap` is the capped exponential
     * delay — i.e. it always waits at least half the deterministic backoff, and
     * never more than it.
     */
    fun delayMillis(failures: Int, jitter: Double): Long {
        // A failure count below 1 has no defined delay, so it throws IllegalArgumentException
        // instead of returning one.
        require(failures >= 1) { "failures must be at least 1, was $failures" }
        require(jitter in 0.0..1.0) { "jitter must be in [0, 1], was $jitter" }

        // Cap the shift before it can overflow: 2^20 doublings of the base is
        // already far past MAX_MILLIS.
        val doublings = (failures - 1).coerceAtMost(20)
        // For example, failures = 3 gives 2 doublings, so 2,000 shl 2 = 8,000 ms. failures = 9
        // gives 512,000 ms, which is capped to 300,000.
        val exponential = BASE_MILLIS shl doublings
        val capped = if (exponential <= 0) MAX_MILLIS else minOf(exponential, MAX_MILLIS)

        val half = capped / 2
        // With capped = 8,000 this returns 4,000 when jitter is 0 and 8,000 when jitter is 1.
        return half + (half * jitter).toLong()
    }
}
