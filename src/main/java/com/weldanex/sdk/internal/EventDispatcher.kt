/*
 * Persists each event to an EventQueue, then delivers queued events in order through the injected
 * send function. A success or a rejection removes the event from the queue. A retryable failure
 * stops the pass: that event, with its attempt count raised, and every event after it stay queued.
 * One delayed drain is then scheduled through the injected schedule function, sized by Backoff
 * from the count of consecutive failed passes. While that retry is pending, enqueue only appends
 * to the queue.
 */
package com.weldanex.sdk.internal

internal class EventDispatcher(
    private val queue: EventQueue,
    private val send: (QueuedEvent) -> SendResult,
    private val logger: Logger,
    private val schedule: (delayMillis: Long, task: () -> Unit) -> Unit,
    private val jitter: () -> Double = { Math.random() },
) {
    private var consecutiveFailures = 0
    private var retryScheduled = false

    fun enqueue(record: QueuedEvent) {
        queue.append(record)
        // While a retry is pending, new records are only written to disk; the scheduled drain
        // sends them along with the rest.
        if (!retryScheduled) drain()
    }

    fun drain() {
        val pending = queue.readAll()
        // An empty queue means nothing is failing, so the backoff count starts over for the next
        // failure.
        if (pending.isEmpty()) {
            consecutiveFailures = 0
            return
        }

        val stillPending = mutableListOf<QueuedEvent>()
        var interrupted = false
        var sentSoFar = 0
        for (record in pending) {
            // Once a send has failed, later records are kept unsent and in their original order,
            // so events are never delivered out of sequence.
            if (interrupted) {
                stillPending.add(record)
                continue
            }
            when (val result = send(record)) {
                is SendResult.Success -> {
                    sentSoFar++
                    logger.debug("event ${record.idempotencyKey} delivered (${result.status})")
                }
                is SendResult.Rejected ->
                    logger.error(
                        "event ${record.idempotencyKey} refused (${result.status}) and dropped: " +
                            "${result.body}. Check appToken and appSecret against the dashboard.",
                    )
                is SendResult.Retryable -> {
                    interrupted = true
                    val retried = record.copy(attempts = record.attempts + 1)
                    // The attempt count is raised before this check, so an event that arrives with
                    // 19 attempts and fails again reaches 20 and is dropped. The pass still counts
                    // as interrupted, so later events wait for the retry.
                    if (retried.attempts >= MAX_ATTEMPTS) {
                        logger.error(
                            "event ${record.idempotencyKey} failed ${retried.attempts} times and " +
                                "is being dropped: ${result.detail}",
                        )
                    } else {
                        stillPending.add(retried)
                        logger.warn(
                            "event delivery paused after ${retried.attempts} attempt(s): " +
                                "${result.detail}. $sentSoFar sent, ${pending.size - sentSoFar} waiting.",
                        )
                    }
                }
            }
        }

        // Only events that still need sending are written back; delivered and rejected ones leave
        // the queue here.
        queue.replaceAll(stillPending)

        if (interrupted) {
            // This count grows across passes and resets only after a pass with no retryable
            // failure. For example, 3 gives a capped delay of 8000 ms, so the wait falls between
            // 4000 and 8000 ms.
            consecutiveFailures++
            scheduleRetry()
        } else {
            consecutiveFailures = 0
        }
    }

    private fun scheduleRetry() {
        // Keeps at most one retry timer outstanding, even if several drains fail before it fires.
        if (retryScheduled) return
        retryScheduled = true
        val delay = Backoff.delayMillis(consecutiveFailures, jitter())
        logger.debug("retrying the event queue in ${delay}ms")
        schedule(delay) {
            // The flag is cleared before draining so that this drain can schedule the next retry
            // if it fails too.
            retryScheduled = false
            drain()
        }
    }

    private companion object {
        /**
         * Give up on an event only after it has survived this many failed
         * attempts.
         */
        const val MAX_ATTEMPTS = 20
    }
}
