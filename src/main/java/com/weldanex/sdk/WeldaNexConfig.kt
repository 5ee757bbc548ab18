/*
 * Checks an app's settings once, when the object is built, so a blank token, secret or override
 * fails at once. It also works out the collector base URL from either the override or the
 * environment. The nested types carry first-open status and deferred deep links to the optional
 * listeners.
 */
package com.weldanex.sdk

/**
 * Immutable configuration for one app. `appToken` and `appSecret` come
 * from the app's settings page in the dashboard; every payload is signed
 * with the secret.
 *
 * `endpointOverride` replaces the environment's base URL wholesale.
 */
public class WeldaNexConfig @JvmOverloads constructor(
    public val appToken: String,
    public val appSecret: String,
    public val environment: Environment = Environment.PRODUCTION,
    public val logLevel: LogLevel = LogLevel.WARN,
    public val endpointOverride: String? = null,
    public val onReady: ReadyListener? = null,
    public val onDeferredDeepLink: DeferredDeepLinkListener? = null,
) {
    init {
        require(appToken.isNotBlank()) {
            "appToken must not be blank — copy it from the app's settings page in the Examplytics dashboard"
        }
        require(appSecret.isNotBlank()) {
            "appSecret must not be blank — it signs every payload, and the collector rejects unsigned ones with 401"
        }
        // Null means the environment's URL is used. A blank string would get past the elvis in
        // resolvedBaseUrl and give an empty base.
        require(endpointOverride == null || endpointOverride.isNotBlank()) {
            "endpointOverride must be null or a URL, not a blank string"
        }
    }

    /**
     * Trailing slashes are all trimmed, so an override ending "/v1//" becomes "/v1".
     */
    internal val resolvedBaseUrl: String
        get() = (endpointOverride ?: environment.baseUrl).trimEnd('/')

    public class Status(
        public val deviceId: String,
        public val isFirstOpen: Boolean,
        public val firstOpenAt: Long,
    )

    /**
     * A fun interface, so a lambda can be passed.
     */
    public fun interface ReadyListener {
        public fun onReady(status: Status)
    }

    public class DeferredDeepLink(public val url: String, public val clickId: String)

    public fun interface DeferredDeepLinkListener {
        public fun onDeferredDeepLink(link: DeferredDeepLink)
    }
}
