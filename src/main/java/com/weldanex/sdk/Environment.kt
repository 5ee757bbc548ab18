package com.weldanex.sdk

/**
 * Which collector to talk to.
 */
public enum class Environment(public val baseUrl: String) {
    /**
     * Base URLs carry no trailing slash; path segments are appended.
     */
    PRODUCTION("https://go.examplytics.example"),
    SANDBOX("https://sandbox.examplytics.example"),
}
