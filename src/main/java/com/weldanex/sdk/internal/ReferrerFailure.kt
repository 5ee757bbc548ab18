package com.weldanex.sdk.internal

/**
 * Why the referrer could not be read.
 */
internal enum class ReferrerFailure {
    /** Feature not supported on this device, or the referrer is empty. */
    NOT_SUPPORTED,

    /** The referrer service is unavailable. */
    UNAVAILABLE,

    /** The service did not answer within the timeout. */
    TIMEOUT,

    /** Anything else: exceptions and other response codes. */
    ERROR,
}
