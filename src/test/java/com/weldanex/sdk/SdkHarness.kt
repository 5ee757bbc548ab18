package com.weldanex.sdk

import android.app.Application
import android.os.Looper
import com.weldanex.sdk.internal.SdkThread
import com.weldanex.stubs.CollectorStub
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val SECRET = "s3cret"

/** Starts a collector stand-in for each test and the SDK as an app starts it. */
abstract class SdkHarness {
    val collector = CollectorStub(SECRET)
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = newProcess()

    @After
    fun stopCollector() = collector.close()

    fun config(
        secret: String = SECRET,
        onReady: WeldaNexConfig.ReadyListener? = null,
        onDeepLink: WeldaNexConfig.DeferredDeepLinkListener? = null,
    ) = WeldaNexConfig(
        "app-token", secret, logLevel = LogLevel.DEBUG, endpointOverride = collector.baseUrl,
        onReady = onReady, onDeferredDeepLink = onDeepLink,
    )

    /** A new process: WeldaNex is process-wide, so its fields are cleared as a fresh start has them. */
    fun newProcess() {
        awaitSdk()
        for (field in WeldaNex::class.java.declaredFields) {
            field.isAccessible = true
            when (field.name) {
                "started" -> (field.get(null) as AtomicBoolean).set(false)
                "state", "events", "storage", "config", "userId" -> field.set(null, null)
            }
        }
    }

    fun start(config: WeldaNexConfig = config()) {
        WeldaNex.initialize(app, config)
        awaitSdk()
    }

    /** Waits for the SDK thread's queued work while the main looper runs its callbacks. */
    fun awaitSdk() {
        val done = SdkThread.executor.submit {}
        while (!done.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun events(token: String): List<JSONObject> =
        collector.received("/event").map { it.body }.filter { it.getString("event_token") == token }
}
