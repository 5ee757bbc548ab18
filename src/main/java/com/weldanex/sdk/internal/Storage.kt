/*
 * Keeps the SDK's strings under keys; the shared-preferences form saves synchronously with commit
 * and throws when commit reports failure, so callers that must not fail catch it, as the session
 * tracker does.
 */
package com.weldanex.sdk.internal

import android.content.Context

/**
 * The SDK's small key-value store.
 */
internal interface Storage {
    fun getString(key: String): String?

    /** Throws when the value could not be saved. */
    fun putString(key: String, value: String)
}

internal class SharedPreferencesStorage(context: Context) : Storage {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        check(prefs.edit().putString(key, value).commit()) { "could not save $key" }
    }

    companion object {
        const val PREFS_NAME = "com.weldanex.sdk"
    }
}
