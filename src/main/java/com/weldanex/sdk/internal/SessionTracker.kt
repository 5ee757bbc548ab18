package com.weldanex.sdk.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.weldanex.sdk.WeldaNexEvent

/**
 * Follows the app's activities. A session starts when the SDK starts and when the app comes back
 * to the foreground after at least [SESSION_GAP_MILLIS] away; each one is tracked as a `session`
 * event, and every return to the foreground drains the event queue.
 *
 * Lifecycle callbacks arrive on the main thread; the work they start runs on the SDK thread.
 */
internal class SessionTracker(
    private val logger: Logger,
    private val storage: Storage,
    private val tryTrack: (WeldaNexEvent) -> Unit,
    private val drain: () -> Unit,
) : Application.ActivityLifecycleCallbacks {

    /** Activities started and not yet stopped; touched on the main thread only. */
    private var startedActivities = 0

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Starts the first session. Runs on the SDK thread. */
    fun onInitialised() {
        startSession(System.currentTimeMillis())
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ > 0) return
        val now = System.currentTimeMillis()
        SdkThread.executor.execute {
            // The last time the app was seen is kept in storage, so the rule holds across restarts.
            val lastSeen = storage.getString(LAST_SEEN_AT)?.toLongOrNull()
            if (lastSeen == null || now - lastSeen >= SESSION_GAP_MILLIS) {
                startSession(now)
            }
            drain()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities == 0 || --startedActivities > 0) return
        val now = System.currentTimeMillis()
        SdkThread.executor.execute { save(now) }
    }

    private fun startSession(now: Long) {
        logger.debug("session started")
        save(now)
        tryTrack(WeldaNexEvent(SESSION_EVENT))
    }

    private fun save(lastSeen: Long) {
        try {
            storage.putString(LAST_SEEN_AT, lastSeen.toString())
        } catch (throwable: Throwable) {
            logger.error("could not save the session time", throwable)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        const val SESSION_EVENT = "session"
        const val SESSION_GAP_MILLIS = 30 * 60 * 1_000L
        const val LAST_SEEN_AT = "session_last_seen_at"
    }
}
