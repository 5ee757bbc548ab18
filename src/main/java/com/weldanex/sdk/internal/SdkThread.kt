package com.weldanex.sdk.internal

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The SDK's single background worker thread.
 */
internal object SdkThread {

    /**
     * isCurrent matches on this name, so no other thread may share it.
     */
    private const val THREAD_NAME = "weldanex-sdk"

    val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, THREAD_NAME).apply {
                // As a daemon, this thread never keeps the process alive on its own.
                isDaemon = true
                // Slightly below normal priority.
                priority = Thread.NORM_PRIORITY - 1
            }
        }

    /** Runs [task] on the SDK thread after [delayMillis]. */
    fun schedule(delayMillis: Long, task: () -> Unit) {
        // There is one worker thread, so scheduled tasks never run concurrently with each other.
        executor.schedule(Runnable { task() }, delayMillis, TimeUnit.MILLISECONDS)
    }

    /** True when the caller is the SDK thread. */
    val isCurrent: Boolean get() = Thread.currentThread().name == THREAD_NAME
}
