// The example: an app that calls the SDK (ExampleApplication), run on Robolectric as its device
// (ExampleHost) with the collector and Play Store stand-ins from stubs/. Started by main().
package com.weldanex.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.weldanex.sdk.LogLevel
import com.weldanex.sdk.WeldaNex
import com.weldanex.sdk.WeldaNexAdRevenue
import com.weldanex.sdk.WeldaNexConfig
import com.weldanex.sdk.WeldaNexEvent
import com.weldanex.stubs.CollectorStub
import com.weldanex.stubs.PlayStoreStub
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's part: what its Application.onCreate and its screens call. */
object ExampleApplication {
    /**
     * Starts the SDK at debug level; the collector address comes from the weldanex.collector
     * system property, so the host must set that property before this runs.
     */
    fun onCreate(application: Application) {
        WeldaNex.initialize(
            application,
            WeldaNexConfig(
                appToken = "example-app",
                appSecret = "example-secret",
                logLevel = LogLevel.DEBUG,
                // The collector's address is a setting; the host points it at the stand-in.
                endpointOverride = System.getProperty("weldanex.collector"),
                onReady = { println("app: ready, device ${it.deviceId}, first open ${it.isFirstOpen}") },
                onDeferredDeepLink = { println("app: deferred deep link ${it.url}, click ${it.clickId}") },
            ),
        )
        // Set right after the start; the SDK tests show a set id travels with later events and is
        // kept across starts.
        WeldaNex.setUserId("user-42")
    }

    /**
     * A revenue event: the amount is a decimal string paired with its currency, plus free-form
     * params; the host counts it by its event_token, purchase.
     */
    fun onPurchase() =
        WeldaNex.trackEvent(WeldaNexEvent("purchase", "4.99", "EUR", mapOf("sku" to "gems-100", "screen" to "shop")))

    /**
     * Ad revenue reaches the collector as an event with token ad_revenue, which is what the host
     * waits for.
     */
    fun onAdShown() =
        WeldaNex.trackAdRevenue(WeldaNexAdRevenue("example-mediation", "0.0042", "USD", adUnit = "banner-home"))
}

/** The host's part: the device, the Play Store and the collector. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // The collector checks signatures against the same secret the app passes as appSecret, and
        // use closes it when the run ends, even on failure.
        CollectorStub("example-secret").use { collector ->
            System.setProperty("weldanex.collector", collector.baseUrl)
            val now = System.currentTimeMillis() / 1000
            // The click is 120 s and the install begin 60 s before now, both in seconds, as
            // PlayStoreStub.install takes them.
            PlayStoreStub.install("utm_source=example&click_id=click-7&deep_link=example%3A%2F%2Foffer%2F7", now - 120, now - 60)

            // Called only after the collector address and the referrer are in place, since the
            // start reads both.
            ExampleApplication.onCreate(RuntimeEnvironment.getApplication())
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            ExampleApplication.onPurchase()
            ExampleApplication.onAdShown()
            // Stop then restart within seconds: the return drains the SDK's queue, but starts no
            // second session because the 30-minute gap has not passed.
            activity.stop()
            activity.restart()

            val expected = setOf("/install", "session", "purchase", "ad_revenue")
            val deadline = System.currentTimeMillis() + 20_000
            // Each received body's event_token, or the request path when the body has none, so the
            // install post counts as /install.
            fun seen() = collector.received.map { it.body.optString("event_token", it.path) }.toSet()
            // SDK work runs on its own thread, so this polls for up to 20 s and runs main-looper
            // callbacks between checks.
            while (!seen().containsAll(expected) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("host: the collector took ${collector.received.size} signed request(s): ${seen()}")
            // Fails the run and names what never arrived, e.g. [ad_revenue] if only the other
            // three came.
            check(seen().containsAll(expected)) { "the collector is missing ${expected - seen()}" }
        }
    }
}

/**
 * Runs the host as a plain JUnit class, prints each failure's trace and exits with 0 on success or
 * 1 on any failure.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
