package com.weldanex.sdk.internal

/**
 * What the SDK knows of this install: its device id, whether this is the first start, when the
 * app first opened, and whether the collector has taken the install report.
 */
internal data class InstallState(
    val deviceId: String,
    val isFirstOpen: Boolean,
    val firstOpenAt: Long,
    val installReported: Boolean,
)

internal object InstallStateStore {
    private const val DEVICE_ID = "device_id"
    private const val FIRST_OPEN_AT = "first_open_at"
    private const val INSTALL_REPORTED = "install_reported"

    /**
     * Reads the saved state, or on the first start creates a device id with [newId], saves it with
     * [now] as the first-open time and reports this start as the first open.
     */
    fun loadOrCreate(storage: Storage, now: Long, newId: () -> String): InstallState {
        val saved = storage.getString(DEVICE_ID)
        if (!saved.isNullOrEmpty()) {
            return InstallState(
                deviceId = saved,
                isFirstOpen = false,
                firstOpenAt = storage.getString(FIRST_OPEN_AT)?.toLongOrNull() ?: now,
                installReported = storage.getString(INSTALL_REPORTED) == "true",
            )
        }
        val deviceId = newId()
        storage.putString(FIRST_OPEN_AT, now.toString())
        storage.putString(DEVICE_ID, deviceId)
        return InstallState(deviceId, isFirstOpen = true, firstOpenAt = now, installReported = false)
    }

    /** Records that the collector has taken the install, so later starts do not report it. */
    fun markReported(storage: Storage) {
        storage.putString(INSTALL_REPORTED, "true")
    }
}
