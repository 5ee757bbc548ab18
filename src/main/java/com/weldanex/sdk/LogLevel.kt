package com.weldanex.sdk

/**
 * How chatty the SDK's internal logging is. [WARN] is the default.
 */
public enum class LogLevel {
    /**
     * Order matters: admits compares by declaration order, least to most verbose.
     */
    NONE, ERROR, WARN, INFO, DEBUG, VERBOSE;

    // A message is admitted when it is no more verbose than this level; NONE is never admitted.
    internal fun admits(other: LogLevel): Boolean = other != NONE && other <= this
}
