package com.weldanex.sdk.internal

internal object UserId {
    private const val MAX_LENGTH = 128

    /** The id when it has 1 to 128 characters and no control characters, else null. */
    fun clean(value: String): String? =
        value.takeIf { it.length in 1..MAX_LENGTH && it.none(Char::isISOControl) }

    /** The stored id, re-validated; the empty string that clearing stores reads as null. */
    fun fromStorage(stored: String?): String? = stored?.let(::clean)
}
