package com.melvinia.beacon.core.domain

/** Keeps when the user last acted on an SDK screen. */
object ActionTracker {
    @Volatile
    var lastTrackedAt = 0L
        private set

    fun track(@Suppress("UNUSED_PARAMETER") action: Any) {
        // Wall-clock milliseconds. The action itself is not kept.
        lastTrackedAt = System.currentTimeMillis()
    }
}
