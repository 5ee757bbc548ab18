package com.weldanex.sdk.internal

import android.content.Context
import android.os.Build
import com.weldanex.sdk.WeldaNex
import com.weldanex.sdk.WeldaNexConfig
import org.json.JSONObject

/**
 * Reports the install once: reads the install referrer, posts the signed install body to
 * `<base>/install`, records in the stored state that the collector took it, and hands a deferred
 * deep link from the answer to the app.
 */
internal class InstallReporter(
    private val referrerSource: ReferrerSource,
    private val http: HttpPoster,
    private val appId: String,
    private val secret: String,
    private val baseUrl: String,
    private val logger: Logger,
    private val onDeepLink: ((WeldaNexConfig.DeferredDeepLink) -> Unit)?,
) {
    /** Blocks the calling thread while the referrer is read and the install is posted. */
    fun report(state: InstallState, storage: Storage) {
        val referrer = (referrerSource.capture() as? ReferrerResult.Captured)?.data
        val osVersion = Build.VERSION.RELEASE ?: ""
        val payload = InstallPayload.build(
            appId = appId,
            deviceId = state.deviceId,
            osVersion = osVersion,
            referrer = referrer,
            secret = secret,
        )
        val result = http.post(
            url = "$baseUrl/install",
            body = payload.bytes,
            signature = payload.signature,
            userAgent = UserAgent.build(WeldaNex.VERSION, osVersion, Build.MODEL ?: ""),
            headers = emptyMap(),
        )
        when (result) {
            is SendResult.Success -> {
                InstallStateStore.markReported(storage)
                logger.info("install reported (${result.status})")
                deepLinkIn(result.body)?.let { link ->
                    try {
                        onDeepLink?.invoke(link)
                    } catch (throwable: Throwable) {
                        logger.error("onDeferredDeepLink listener threw", throwable)
                    }
                }
            }
            // Either way the state stays unreported, so the next start reports again.
            is SendResult.Rejected ->
                logger.error("install refused (${result.status}): ${result.body}")
            is SendResult.Retryable ->
                logger.warn("install not reported, retried at the next start: ${result.detail}")
        }
    }

    /** The collector's answer names a deferred deep link as `deep_link` with its `click_id`. */
    private fun deepLinkIn(body: String): WeldaNexConfig.DeferredDeepLink? = try {
        val answer = JSONObject(body)
        answer.optString("deep_link").takeIf { it.isNotEmpty() }
            ?.let { WeldaNexConfig.DeferredDeepLink(it, answer.optString("click_id")) }
    } catch (error: Exception) {
        logger.debug("install answer is not JSON: ${error.message}")
        null
    }

    companion object {
        fun real(
            context: Context,
            appToken: String,
            appSecret: String,
            baseUrl: String,
            logger: Logger,
            onDeepLink: ((WeldaNexConfig.DeferredDeepLink) -> Unit)?,
        ): InstallReporter = InstallReporter(
            ReferrerCapture(context, logger),
            Transport(logger),
            appToken,
            appSecret,
            baseUrl,
            logger,
            onDeepLink,
        )
    }
}
