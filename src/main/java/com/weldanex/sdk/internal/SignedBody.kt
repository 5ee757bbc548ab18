package com.weldanex.sdk.internal

/**
 * A request body and the signature of its exact bytes.
 */
internal class SignedBody(val bytes: ByteArray, val signature: String)
