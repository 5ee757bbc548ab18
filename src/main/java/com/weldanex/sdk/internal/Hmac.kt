package com.weldanex.sdk.internal

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Computes the request signature: lowercase hex HMAC-SHA256 of the exact
 * raw request body, keyed by the app secret.
 *
 * No Android dependencies, so this is unit-testable on the plain JVM.
 */
internal object Hmac {
    private const val ALGORITHM = "HmacSHA256"

    fun hexSign(payload: ByteArray, secret: String): String {
        // An empty secret is refused with IllegalArgumentException before any MAC is built.
        require(secret.isNotEmpty()) { "HMAC secret must not be empty" }
        val mac = Mac.getInstance(ALGORITHM)
        // The key is the secret's UTF-8 bytes.
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM))
        return mac.doFinal(payload).toHex()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    private fun ByteArray.toHex(): String {
        // Each byte becomes two characters, so a 32-byte SHA-256 result becomes 64 characters.
        val out = CharArray(size * 2)
        for (i in indices) {
            // Masking turns the signed byte into 0 to 255. For example, -1 becomes 255, which
            // gives "ff".
            val value = this[i].toInt() and 0xFF
            out[i * 2] = HEX[value ushr 4]
            out[i * 2 + 1] = HEX[value and 0x0F]
        }
        return String(out)
    }
}
