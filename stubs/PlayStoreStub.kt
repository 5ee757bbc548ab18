// Stand-in for the Play Store's install referrer service, a device service that can't be had here.
// Under Robolectric it registers a com.android.vending package whose GetInstallReferrerService
// answers the real install referrer client with the referrer and timestamps that its caller gives.
package com.weldanex.stubs

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PlayStoreStub {
    private const val PACKAGE = "com.android.vending"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"

    /** The first version of the Play Store that serves the install referrer. */
    private const val VERSION_CODE = 80837300

    fun install(referrer: String, referrerClickSeconds: Long, installBeginSeconds: Long) {
        val application = RuntimeEnvironment.getApplication()
        val packages = shadowOf(application.packageManager)
        @Suppress("DEPRECATION")
        packages.installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                versionCode = VERSION_CODE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            },
        )
        val component = ComponentName(PACKAGE, SERVICE)
        packages.addServiceIfNotPresent(component)
        packages.addIntentFilterForService(component, IntentFilter(ACTION))
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", referrerClickSeconds)
                putLong("install_begin_timestamp_seconds", installBeginSeconds)
                putBoolean("google_play_instant", false)
            }
        }
        shadowOf(application).setComponentNameAndServiceForBindService(component, service)
    }
}
