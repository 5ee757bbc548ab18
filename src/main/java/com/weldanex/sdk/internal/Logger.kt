package com.weldanex.sdk.internal

import android.util.Log
import com.weldanex.sdk.LogLevel

/**
 * Internal leveled logger. All SDK log output funnels through here and is
 * filtered by the configured [LogLevel].
 */
internal class Logger(private val level: LogLevel) {

    /**
     * Each method checks the level itself, so callers still build the message string even when it
     * is filtered out.
     */
    fun error(message: String, throwable: Throwable? = null) {
        if (level.admits(LogLevel.ERROR)) Log.e(TAG, message, throwable)
    }

    fun warn(message: String) {
        if (level.admits(LogLevel.WARN)) Log.w(TAG, message)
    }

    fun info(message: String) {
        if (level.admits(LogLevel.INFO)) Log.i(TAG, message)
    }

    fun debug(message: String) {
        if (level.admits(LogLevel.DEBUG)) Log.d(TAG, message)
    }

    companion object {
        const val TAG = "WeldaNex"
    }
}
