// Stand-in for the WeldaNex collector (Environment.baseUrl), a server that can't be had here.
// It runs on 127.0.0.1 on a free port; the SDK reaches it through WeldaNexConfig.endpointOverride.
// It checks each body's HMAC-SHA256 signature against the app's secret (401 when it does not
// match), keeps each Idempotency-Key once, records and prints what it received, and answers an
// install whose referrer names a click (click_id) and a link (deep_link) with that deep link.
package com.weldanex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class CollectorStub(private val appSecret: String) : AutoCloseable {

    /** One request the collector took: its path ("/event", "/install"), body and headers. */
    class Received(val path: String, val body: JSONObject, val userAgent: String, val idempotencyKey: String?)

    val received = CopyOnWriteArrayList<Received>()

    /** While set, every request is answered 503, as a collector that is down for a while. */
    @Volatile
    var unavailable = false

    private val seenKeys = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun received(path: String): List<Received> = received.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = exchange.requestBody.readBytes()
        if (unavailable) return answer(exchange, 503, """{"error":"unavailable"}""")
        val signatureOk = exchange.requestHeaders.getFirst("X-Signature") == sign(bytes)
        val text = bytes.toString(Charsets.UTF_8)
        println("collector: POST $path signature ${if (signatureOk) "valid" else "INVALID"}: $text")
        if (!signatureOk) return answer(exchange, 401, """{"error":"bad signature"}""")

        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        val fresh = key == null || synchronized(seenKeys) { seenKeys.add(key) }
        val body = JSONObject(text)
        if (fresh) received.add(Received(path, body, exchange.requestHeaders.getFirst("User-Agent"), key))
        answer(exchange, 200, if (path == "/install") installAnswer(body) else "{}")
    }

    /** The deep link that the install's referrer names, with its click id, or an empty answer. */
    private fun installAnswer(install: JSONObject): String {
        val query = install.optString("referrer").split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val link = query["deep_link"]
        val click = query["click_id"]
        if (link.isNullOrEmpty() || click.isNullOrEmpty()) return "{}"
        return JSONObject(mapOf("deep_link" to link, "click_id" to click)).toString()
    }

    private fun sign(bytes: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun answer(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
