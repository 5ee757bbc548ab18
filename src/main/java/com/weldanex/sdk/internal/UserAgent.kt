/*
 * Formats the SDK version, Android release and device model into the User-Agent header value.
 */
package com.weldanex.sdk.internal

internal object UserAgent {
    fun build(sdkVersion: String, osVersion: String, deviceModel: String): String =
        "WeldaNex-Android/$sdkVersion (Android $osVersion; $deviceModel)"
}
