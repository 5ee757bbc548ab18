package com.weldanex.sdk.internal

/**
 * The outcome of one POST.
 */
internal sealed interface SendResult {
    /** The collector took the request (2xx); [body] is its answer. */
    data class Success(val status: Int, val body: String) : SendResult

    /** The collector refused the request; sending it again will not help. */
    data class Rejected(val status: Int, val body: String) : SendResult

    /** No answer, or an answer that asks to try again later. */
    data class Retryable(val detail: String) : SendResult
}
