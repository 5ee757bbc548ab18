/*
 * Tests the install report and the deferred deep link by seeding PlayStoreStub with a referrer and
 * two timestamps, starting the SDK, and reading what the collector recorded at "/install" or what
 * reached the onDeepLink callback. Starts separated by newProcess must still yield exactly one
 * install body, and a refused report must not count as sent. The last test calls ReferrerCapture
 * directly to check its failure results.
 */
package com.weldanex.sdk

import android.os.Looper
import com.weldanex.sdk.internal.Logger
import com.weldanex.sdk.internal.ReferrerCapture
import com.weldanex.sdk.internal.ReferrerFailure
import com.weldanex.sdk.internal.ReferrerResult
import com.weldanex.stubs.PlayStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The install report and the deferred deep link, through WeldaNex.initialize with the Play Store
 * and collector stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class InstallTest : SdkHarness() {
    private val referrer = "utm_source=ads&click_id=c-1&deep_link=myapp%3A%2F%2Foffer%2F7"

    @Test
    fun installIsReportedOnceWithTheReferrer() {
        PlayStoreStub.install(referrer, referrerClickSeconds = 1_700_000_000, installBeginSeconds = 1_700_000_100)
        start()
        newProcess()
        start()

        // single() fails if the second start posted the install again, so this alone proves the
        // report is sent once across both starts.
        val install = collector.received("/install").single().body
        assertEquals(referrer, install.getString("referrer"))
        assertEquals(1_700_000_000, install.getLong("referrer_click_timestamp_seconds"))
        assertEquals(1_700_000_100, install.getLong("install_begin_timestamp_seconds"))
        // The install body carries the same device id the SDK reports afterwards.
        assertEquals(WeldaNex.deviceId(), install.getString("device_id"))
    }

    @Test
    fun deferredDeepLinkReachesTheApp() {
        PlayStoreStub.install(referrer, 1_700_000_000, 1_700_000_100)
        val links = mutableListOf<WeldaNexConfig.DeferredDeepLink>()
        start(config(onDeepLink = { links.add(it) }))

        assertEquals("myapp://offer/7", links.single().url)
        assertEquals("c-1", links.single().clickId)
    }

    @Test
    fun installWithoutPlayStoreIsReportedWithoutReferrer() {
        start()
        // Without a seeded referrer the install is still posted, but the body has no referrer key
        // at all rather than an empty one.
        assertFalse(collector.received("/install").single().body.has("referrer"))
    }

    @Test
    fun refusedInstallIsReportedAgainAtTheNextStart() {
        // The collector records nothing for a request with the wrong secret, so the one entry
        // counted below is the retry from the second start.
        start(config(secret = "wrong"))
        newProcess()
        start()
        assertEquals(1, collector.received("/install").size)
    }

    @Test
    fun emptyReferrerAndTimeOutAreFailures() {
        PlayStoreStub.install("", 0, 0)
        val logger = Logger(LogLevel.DEBUG)
        // The main thread blocks in the capture, so the client's callback never arrives.
        assertEquals(
            ReferrerResult.Failed(ReferrerFailure.TIMEOUT),
            ReferrerCapture(app, logger, timeoutMillis = 100).capture(),
        )

        // The second capture runs on a worker thread while the test idles the main looper every 5
        // ms, so the client's callback can arrive; an empty referrer then gives NOT_SUPPORTED with
        // 0, not a timeout.
        var result: ReferrerResult? = null
        val thread = Thread { result = ReferrerCapture(app, logger).capture() }.apply { start() }
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(ReferrerResult.Failed(ReferrerFailure.NOT_SUPPORTED, 0), result)
    }
}
