package com.weldanex.sdk.internal

import com.weldanex.sdk.WeldaNexEvent

/**
 * Builds signed bodies for the event endpoint.
 *
 * Fields are emitted in a fixed order rather than alphabetically.
 */
internal object EventPayload {
    /**
     * Builds the event body and signs it with [secret].
     *
     * `revenue` and `revenue_type` are added only when the event has revenue;
     * `currency`, `params` and `user_id` only when present.
     */
    fun build(
        appId: String,
        deviceId: String,
        event: WeldaNexEvent,
        occurredAtMillis: Long,
        secret: String,
        userId: String? = null,
    ): SignedBody {
        // Fields keep insertion order; signing covers these exact bytes.
        val fields = linkedMapOf<String, Any?>(
            "app_id" to appId,
            "device_id" to deviceId,
            "event_token" to event.token,
            "occurred_at" to occurredAtMillis,
        )
        // revenue_type is written whenever revenue is, even if event.revenueType is null.
        event.revenue?.let {
            fields["revenue"] = it
            fields["revenue_type"] = event.revenueType
        }
        event.currency?.let { fields["currency"] = it }
        // Empty params are left out rather than sent as an empty object.
        if (event.params.isNotEmpty()) fields["params"] = event.params
        userId?.let { fields["user_id"] = it }

        // The signature covers exactly these bytes, so the body must be sent without any change to
        // be verified.
        val bytes = Json.objectOf(fields).toByteArray(Charsets.UTF_8)
        return SignedBody(bytes, Hmac.hexSign(bytes, secret))
    }
}
