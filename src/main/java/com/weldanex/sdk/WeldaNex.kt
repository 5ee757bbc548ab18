package com.weldanex.sdk

import android.app.Application
import android.content.Context
import android.util.Log
import com.weldanex.sdk.internal.EventDispatcher
import com.weldanex.sdk.internal.EventPayload
import com.weldanex.sdk.internal.EventQueue
import com.weldanex.sdk.internal.EventSender
import com.weldanex.sdk.internal.InstallReporter
import com.weldanex.sdk.internal.InstallState
import com.weldanex.sdk.internal.InstallStateStore
import com.weldanex.sdk.internal.Logger
import com.weldanex.sdk.internal.QueuedEvent
import com.weldanex.sdk.internal.SdkThread
import com.weldanex.sdk.internal.SessionTracker
import com.weldanex.sdk.internal.SharedPreferencesStorage
import com.weldanex.sdk.internal.Storage
import com.weldanex.sdk.internal.Transport
import com.weldanex.sdk.internal.UserId
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The WeldaNex Android SDK — events plus install and deferred deep links.
 *
 * The device id, install reporting, and session tracking are automatic.
 */
object WeldaNex {

    private const val TAG = "WeldaNex"

    const val VERSION: String = "0.2.0"

    /**
     * Start the SDK. Only the first call has an effect; the setup itself runs
     * on the SDK thread.
     */
    @JvmStatic
    fun initialize(context: Context, config: WeldaNexConfig) {
        // Only the first caller flips the flag, so concurrent calls cannot both start a bootstrap.
        // The flag stays true even if bootstrap later fails, so a retry with a new config is
        // ignored.
        if (!started.compareAndSet(false, true)) {
            Log.w(TAG, "initialize() called more than once — ignoring the later call")
            return
        }
        // The application context is kept rather than the caller's, so no Activity is held.
        // startSessions later needs it to be an Application.
        val appContext = context.applicationContext
        SdkThread.executor.execute { bootstrap(appContext, config) }
    }

    private val started = AtomicBoolean(false)
    /**
     * This is volatile because isInitialized and deviceId() read it from the caller's thread,
     * while bootstrap writes it on the SDK thread.
     */
    @Volatile
    private var state: InstallState? = null
    private var events: EventDispatcher? = null
    private var storage: Storage? = null
    private var config: WeldaNexConfig? = null
    private var userId: String? = null

    /** True once initialization finished. */
    @JvmStatic
    val isInitialized: Boolean
        get() = state != null

    /**
     * The identifier stamped on every event, or null before initialization.
     */
    @JvmStatic
    fun deviceId(): String? = state?.deviceId

    /**
     * Track an event. Fire-and-forget: returns immediately.
     *
     * The timestamp is captured now. Events tracked before [initialize] is
     * called are dropped with a warning.
     */
    @JvmStatic
    fun trackEvent(event: WeldaNexEvent) {
        if (!started.get()) {
            Log.w(TAG, "trackEvent('${event.token}') before initialize() — dropped")
            return
        }
        // The time is taken on the caller's thread, so waiting on the SDK thread does not shift
        // the event's timestamp.
        val occurredAt = System.currentTimeMillis()
        SdkThread.executor.execute { submit(event, occurredAt) }
    }

    /**
     * Record a piece of ad revenue. It is reported as an event — see
     * [WeldaNexAdRevenue].
     */
    @JvmStatic
    fun trackAdRevenue(adRevenue: WeldaNexAdRevenue) {
        if (!started.get()) {
            Log.w(TAG, "trackAdRevenue() before initialize() — dropped")
            return
        }
        val occurredAt = System.currentTimeMillis()
        val event = adRevenue.toEvent()
        SdkThread.executor.execute { submit(event, occurredAt) }
    }

    /**
     * Attach your own identifier to every event from now on. Pass null to
     * clear it. An invalid id is ignored and the previous id is kept.
     *
     * The id is saved and survives restarts; if it cannot be saved, it
     * applies until the app restarts.
     */
    @JvmStatic
    fun setUserId(userId: String?) {
        if (!started.get()) {
            Log.w(TAG, "setUserId() before initialize() — dropped")
            return
        }
        // Validation runs on the caller's thread, so an invalid id is rejected before anything is
        // queued and the current id is untouched.
        val cleaned = userId?.let(UserId::clean)
        if (userId != null && cleaned == null) {
            Log.w(
                TAG,
                "setUserId() ignored — an id must be 1 to 128 characters " +
                    "with no control characters. The previous id is kept.",
            )
            return
        }
        SdkThread.executor.execute { applyUserId(cleaned) }
    }

    private fun applyUserId(value: String?) {
        // Memory is updated before the save, so the id takes effect even when the save throws.
        this.userId = value
        try {
            // Clearing stores an empty string rather than removing the key.
            storage?.putString("user_id", value ?: "")
        } catch (throwable: Throwable) {
            Log.e(TAG, "setUserId could not be saved — it applies until the app restarts", throwable)
        }
    }

    private fun submit(event: WeldaNexEvent, occurredAt: Long) {
        // If bootstrap has not set these fields or failed before setting them, the event is
        // dropped without a log.
        val dispatcher = events ?: return
        val deviceId = state?.deviceId ?: return
        val settings = config ?: return
        try {
            val payload = EventPayload.build(
                appId = settings.appToken,
                deviceId = deviceId,
                event = event,
                occurredAtMillis = occurredAt,
                secret = settings.appSecret,
                userId = userId,
            )
            // Each submit gets a fresh random idempotency key and starts at zero attempts.
            dispatcher.enqueue(
                QueuedEvent(
                    idempotencyKey = UUID.randomUUID().toString(),
                    enqueuedAt = occurredAt,
                    attempts = 0,
                    signature = payload.signature,
                    body = payload.bytes.toString(Charsets.UTF_8),
                ),
            )
        } catch (throwable: Throwable) {
            // fire-and-forget: never let reporting break the host app
            Log.e(TAG, "trackEvent failed", throwable)
        }
    }

    // Bootstrap. Runs once on the SDK thread; a failure inactivates the SDK for the
    // process without crashing the host.
    private fun bootstrap(context: Context, config: WeldaNexConfig) {
        val logger = Logger(config.logLevel)
        try {
            if (config.endpointOverride != null) {
                logger.warn("endpointOverride is set to ${config.endpointOverride} — this must not ship to production")
            }

            val prefs = SharedPreferencesStorage(context)
            this.storage = prefs
            // The stored id is re-validated on read.
            this.userId = UserId.fromStorage(prefs.getString("user_id"))
            val now = System.currentTimeMillis()
            val identity = InstallStateStore.loadOrCreate(prefs, now) { UUID.randomUUID().toString() }
            // submit needs state, config and events all set. Any of them still null makes it drop
            // the event.
            this.state = identity
            this.config = config

            val transport = Transport(logger)
            val sender = EventSender(
                baseUrl = config.resolvedBaseUrl,
                logger = logger,
                http = transport,
            )
            val dispatcher = EventDispatcher(
                queue = EventQueue(File(context.filesDir, EventQueue.FILE_NAME), logger),
                send = sender::send,
                logger = logger,
                schedule = SdkThread::schedule,
            )
            this.events = dispatcher
            // This sends events left in the queue file by an earlier process before new ones
            // arrive.
            dispatcher.drain()

            logger.info(
                "started v$VERSION, ${config.environment} at ${config.resolvedBaseUrl}, " +
                    "device ${identity.deviceId}, firstOpen=${identity.isFirstOpen}, " +
                    "installReported=${identity.installReported}",
            )

            // A throwing listener is caught here so that install reporting and session tracking
            // still run.
            config.onReady?.let { listener ->
                try {
                    listener.onReady(
                        WeldaNexConfig.Status(
                            identity.deviceId,
                            identity.isFirstOpen,
                            identity.firstOpenAt,
                        ),
                    )
                } catch (throwable: Throwable) {
                    logger.error("onReady listener threw", throwable)
                }
            }

            // The install is reported only while the stored state says it has not been reported
            // yet.
            if (!identity.installReported) {
                InstallReporter
                    .real(
                        context,
                        config.appToken,
                        config.appSecret,
                        config.resolvedBaseUrl,
                        logger,
                        config.onDeferredDeepLink?.let { listener ->
                            { link: WeldaNexConfig.DeferredDeepLink -> listener.onDeferredDeepLink(link) }
                        },
                    )
                    .report(identity, prefs)
            }

            // Registered last, after events and state are set.
            startSessions(context, prefs, logger)
        } catch (throwable: Throwable) {
            // Fields assigned before the failure keep their values, and started stays true.
            logger.error("failed to start; the SDK is inactive for this process", throwable)
        }
    }

    // Register the session tracker once the SDK is ready.
    private fun startSessions(context: Context, storage: Storage, logger: Logger) {
        // The cast fails for a non-Application context, and sessions are then skipped without
        // affecting events.
        val application = context as? Application
        if (application == null) {
            logger.warn("context is not an Application — session tracking is off")
            return
        }
        SessionTracker(
            logger = logger,
            storage = storage,
            tryTrack = { event -> submit(event, System.currentTimeMillis()) },
            drain = { events?.drain() },
        ).apply {
            register(application)
            onInitialised()
        }
    }
}
