/*
 * Runs a forced cloud sync for a device and shows the outcome on a sync button. The sync itself
 * runs in the caller's coroutine, and every view change is posted to the overlay's main-thread
 * handler. On an UNAUTHORIZED failure it launches a token refresh in the overlay's scope and
 * retries the sync once, handing that result to the overlay's renderer. Other outcomes label the
 * button directly, then after three seconds restore its state from the store's dirty flag.
 */
package com.garbevel

import android.widget.Button

import com.garbevel.cloud.EarningsSyncManager

import kotlinx.coroutines.launch

suspend fun syncAndRender(deviceHash: String, overlay: EarningsOverlay, button: Button) {
    val result = EarningsSyncManager.syncNow(deviceHash, true)
    overlay.mainHandler.post {
        // The button is re-enabled for every result type, before any branch is taken.
        button.isEnabled = true
        if (result is EarningsSyncManager.SyncResult.Success) {
            button.text = "Sync ✓"
            button.setTextColor(EarningsOverlay.GREEN)
            overlay.updateCloudStatusBadge()
            overlay.mainHandler.postDelayed({ overlay.updateSyncButtonState(EarningsStore.isDirty()) }, 3_000L)
        } else if (result is EarningsSyncManager.SyncResult.Failure) {
            if (result.errorCode == "UNAUTHORIZED") {
                button.text = "Refreshing token…"
                button.setTextColor(EarningsOverlay.GREY)
                // With a null overlay scope nothing is launched, and the button keeps the
                // refreshing label.
                overlay.overlayScope?.launch {
                    val refreshed = EarningsSyncManager.refreshTokenIfNeeded()
                    if (refreshed) {
                        val retry = EarningsSyncManager.syncNow(deviceHash, true)
                        overlay.mainHandler.post { overlay.renderSyncResult(button, retry) }
                    } else {
                        overlay.mainHandler.post {
                            button.text = "Sync ✗"
                            button.setTextColor(EarningsOverlay.RED)
                            android.widget.Toast.makeText(overlay.service, "Session expired — please re-pair this device", android.widget.Toast.LENGTH_LONG).show()
                            overlay.mainHandler.postDelayed({ overlay.updateSyncButtonState(EarningsStore.isDirty()) }, 3_000L)
                        }
                    }
                }
            } else {
                button.text = "Sync ✗"
                button.setTextColor(EarningsOverlay.RED)
                android.widget.Toast.makeText(overlay.service, "Sync failed: ${result.errorCode}", android.widget.Toast.LENGTH_SHORT).show()
                overlay.mainHandler.postDelayed({ overlay.updateSyncButtonState(EarningsStore.isDirty()) }, 3_000L)
            }
        } else if (result is EarningsSyncManager.SyncResult.Skipped) {
            // A skipped sync restores the button state at once, with no result label or
            // three-second delay.
            overlay.updateSyncButtonState(EarningsStore.isDirty())
        }
    }
}
