package com.weldanex.sdk.internal

/**
 * Builds signed bodies for the install endpoint.
 */
internal object InstallPayload {
    /**
     * Each referrer timestamp is sent only when it is greater than 0; a value
     * of 0 means the timestamp is unknown and the field is left out of the
     * body entirely.
     */
    fun build(
        appId: String,
        deviceId: String,
        osVersion: String,
        referrer: ReferrerData?,
        secret: String,
    ): SignedBody {
        // Fields keep insertion order; signing covers these exact bytes.
        val fields = linkedMapOf<String, Any?>(
            "app_id" to appId,
            "device_id" to deviceId,
            "os_version" to osVersion,
        )

        // A null referrer leaves all three referrer fields out.
        if (referrer != null) {
            // The referrer string is written even when both timestamps are omitted.
            fields["referrer"] = referrer.referrer

            // The two referrer timestamps are checked independently of one
            // another and of `referrer` itself.
            val beginInstall: Long? = referrer.installBeginTimestampSeconds
                .takeIf { it > 0 }
            if (beginInstall != null) {
                fields["install_begin_timestamp_seconds"] = beginInstall
            }

            val referrerClick: Long? = referrer.referrerClickTimestampSeconds
                .takeIf { it > 0 }
            if (referrerClick != null) {
                fields["referrer_click_timestamp_seconds"] = referrerClick
            }
        }

        // Signing covers these exact bytes, so the body must be sent unchanged.
        val bytes = Json.objectOf(fields).toByteArray(Charsets.UTF_8)
        return SignedBody(bytes, Hmac.hexSign(bytes, secret))
    }
}
