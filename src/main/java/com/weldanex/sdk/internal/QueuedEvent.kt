package com.weldanex.sdk.internal

/**
 * One queued entry — the unit of persistence. The signed body is stored
 * as-is so it can be replayed unchanged.
 */
internal data class QueuedEvent(
    val idempotencyKey: String,

    /** When the entry was queued. */
    val enqueuedAt: Long,

    /** Delivery attempts so far. */
    val attempts: Int,

    /** Signature of [body]. */
    val signature: String,

    /** The exact body that was signed and will be sent. */
    val body: String,
) {
    /**
     * Tab-separated, one entry per line. The body is the final field, so a
     * tab inside it survives decoding (`limit` below).
     */
    fun encode(): String = listOf(
        idempotencyKey,
        enqueuedAt.toString(),
        attempts.toString(),
        signature,
        body,
    ).joinToString(SEPARATOR)

    companion object {
        private const val SEPARATOR = "\t"
        private const val FIELDS = 5

        /** Null for a malformed line — callers skip it rather than crash. */
        fun decode(line: String): QueuedEvent? {
            // The limit keeps the split to five parts, so tabs in the body stay in it:
            // "k\t1\t0\ts\ta\tb" gives the body "a\tb". The key and signature must therefore hold
            // no tab.
            val parts = line.split(SEPARATOR, limit = FIELDS)
            // Fewer than five fields means the line is truncated or malformed.
            if (parts.size != FIELDS) return null

            val enqueuedAt = parts[1].toLongOrNull() ?: return null
            val attempts = parts[2].toIntOrNull() ?: return null
            // An empty key, signature or body is rejected. Any numeric attempts or enqueuedAt
            // value passes.
            if (parts[0].isEmpty() || parts[3].isEmpty() || parts[4].isEmpty()) return null

            return QueuedEvent(
                idempotencyKey = parts[0],
                enqueuedAt = enqueuedAt,
                attempts = attempts,
                signature = parts[3],
                body = parts[4],
            )
        }
    }
}
