/*
 * Checks session counting by starting the SDK, driving a plain Activity through stop and restart
 * with Robolectric, and counting "session" events. A quick stop and restart keeps a single
 * session. Backdating LAST_SEEN_AT in the SDK's preferences before the restart makes that restart
 * open a second one.
 */
package com.weldanex.sdk

import android.app.Activity
import android.content.Context
import com.weldanex.sdk.internal.SessionTracker
import com.weldanex.sdk.internal.SharedPreferencesStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sessions, through WeldaNex.initialize with the Application and activities driven by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : SdkHarness() {

    @Test
    fun sessionStartsAtStartAndNotOnAQuickReturn() {
        start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.stop()
        // awaitSdk after each lifecycle step lets the SDK handle it before the next step or the
        // count.
        awaitSdk()
        activity.restart()
        awaitSdk()
        assertEquals(1, events("session").size)
    }

    @Test
    fun returnAfterThirtyMinutesStartsANewSession() {
        start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().stop()
        awaitSdk()
        // By the time of the restart the stored time is at least SESSION_GAP_MILLIS old, so the
        // gap reaches the limit.
        val away = System.currentTimeMillis() - SessionTracker.SESSION_GAP_MILLIS
        // The value is stored as a string, and commit() writes synchronously, so it is in place
        // before restart() runs.
        app.getSharedPreferences(SharedPreferencesStorage.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SessionTracker.LAST_SEEN_AT, away.toString()).commit()
        activity.restart()
        awaitSdk()
        assertEquals(2, events("session").size)
    }
}
