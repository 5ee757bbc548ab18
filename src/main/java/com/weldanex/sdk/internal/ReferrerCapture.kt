/*
 * Reads the Play install referrer through a blocking call and turns every outcome into a
 * ReferrerResult. capture builds the client and starts an asynchronous connection. Its listener
 * records the setup code and releases a one-count latch while the calling thread waits up to the
 * timeout. An OK code leads to read, which fetches the referrer details. Other codes, a timeout or
 * a thrown error become Failed with a ReferrerFailure, and once the client is built endConnection
 * runs on every path.
 */
package com.weldanex.sdk.internal

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class ReferrerCapture(
    private val context: Context,
    private val logger: Logger,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) : ReferrerSource {
    override fun capture(): ReferrerResult {
        val client = try {
            InstallReferrerClient.newBuilder(context).build()
        } catch (throwable: Throwable) {
            // Building can throw before any connection exists, so this returns early and never
            // reaches the finally block.
            logger.error("could not build the install referrer client", throwable)
            return ReferrerResult.Failed(ReferrerFailure.ERROR)
        }

        // The latch blocks the caller until the setup callback fires, and the AtomicReference
        // carries that code across threads.
        val latch = CountDownLatch(1)
        val responseCode = AtomicReference<Int>(null)

        val result = try {
            client.startConnection(
                object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(code: Int) {
                        responseCode.set(code)
                        latch.countDown()
                    }
                    override fun onInstallReferrerServiceDisconnected() {
                        // Not a response; the wait ends at the timeout.
                        logger.debug("install referrer service disconnected")
                    }
                },
            )

            when {
                // await returns false when time runs out without a setup callback. With the
                // default 8_000 ms, a service that never answers yields TIMEOUT, and a disconnect
                // alone never counts down, so it also ends here.
                !latch.await(timeoutMillis, TimeUnit.MILLISECONDS) -> {
                    logger.warn("install referrer timed out after ${timeoutMillis}ms")
                    ReferrerResult.Failed(ReferrerFailure.TIMEOUT)
                }

                else -> when (val code = responseCode.get()) {
                    // read runs inside this try, so anything it throws becomes ERROR without a
                    // code.
                    InstallReferrerClient.InstallReferrerResponse.OK -> read(client)

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        logger.info("install referrer not supported on this device")
                        ReferrerResult.Failed(ReferrerFailure.NOT_SUPPORTED, code)
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        logger.warn("install referrer service unavailable")
                        ReferrerResult.Failed(ReferrerFailure.UNAVAILABLE, code)
                    }

                    else -> {
                        // Unlisted setup codes keep their raw value alongside ERROR.
                        logger.warn("install referrer returned $code")
                        ReferrerResult.Failed(ReferrerFailure.ERROR, code)
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Throwable is caught here, so failures from startConnection, an interrupted await or
            // read all map to ERROR with no code.
            logger.error("install referrer failed", throwable)
            ReferrerResult.Failed(ReferrerFailure.ERROR)
        } finally {
            // Failures while closing are only logged.
            try {
                client.endConnection()
            } catch (throwable: Throwable) {
                logger.debug("endConnection threw: ${throwable.message}")
            }
        }

        return result
    }

    /**
     * Only reached after an OK setup. It copies the referrer string, both timestamps and the
     * instant flag into ReferrerData.
     */
    private fun read(client: InstallReferrerClient): ReferrerResult {
        val details = client.installReferrer
        val referrer = details.installReferrer

        // An empty referrer means an organic install; report it as no attribution.
        if (referrer.isNullOrEmpty()) {
            logger.info("install referrer is empty — organic install")
            // The OK code separates an organic install from a device that lacks the feature, which
            // carries FEATURE_NOT_SUPPORTED's code.
            return ReferrerResult.Failed(
                ReferrerFailure.NOT_SUPPORTED,
                InstallReferrerClient.InstallReferrerResponse.OK,
            )
        }

        return ReferrerResult.Captured(
            ReferrerData(
                referrer = referrer,
                referrerClickTimestampSeconds = details.referrerClickTimestampSeconds,
                installBeginTimestampSeconds = details.installBeginTimestampSeconds,
                googlePlayInstant = details.googlePlayInstantParam,
            ),
        )
    }

    companion object {
        /**
         * This is the latch wait used when the constructor gets no timeout.
         */
        const val DEFAULT_TIMEOUT_MILLIS = 8_000L
    }
}
