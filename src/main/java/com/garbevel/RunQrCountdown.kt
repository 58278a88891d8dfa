/*
 * Drives a QR code's expiry display. A coroutine loop works out the time left from the overlay's
 * generation timestamp plus its fixed lifetime. Once per second it posts view updates to the main
 * thread through the overlay's handler, and those updates set the text, colour and image opacity.
 */
package com.garbevel

import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Updates the QR countdown once a second until the code expires
 * or the scope is no longer active.
 */
suspend fun CoroutineScope.runQrCountdown(overlay: EarningsOverlay, tvCountdown: TextView, ivQr: ImageView) {
    val expiresAtMs = overlay.qrGeneratedAtMs + EarningsOverlay.QR_TTL_MS
    while (isActive) {
        val remaining = expiresAtMs - System.currentTimeMillis()
        if (remaining <= 0) {
            // The expired state is posted once, and the break then ends the loop, so no countdown
            // update follows it.
            overlay.mainHandler.post {
                tvCountdown.text = "⏱ QR expired — tap Refresh"
                tvCountdown.setTextColor(EarningsOverlay.RED)
                ivQr.alpha = 0.3f
            }
            break
        }
        // Integer division truncates, so 125,400 ms gives totalSec 125, shown as 2:05, and 999 ms
        // shows 0:00 until the next pass finds it expired.
        val totalSec = (remaining / 1000).toInt()
        val min = totalSec / 60
        val sec = totalSec % 60
        overlay.mainHandler.post { updateCountdownViews(tvCountdown, min, sec, totalSec, ivQr) }
        delay(1_000L)
    }
}

private fun updateCountdownViews(tvCountdown: TextView, minutes: Int, seconds: Int, totalSec: Int, ivQr: ImageView) {
    tvCountdown.text = "Expires in %d:%02d".format(minutes, seconds)
    tvCountdown.setTextColor(if (totalSec > 60) EarningsOverlay.YELLOW else EarningsOverlay.RED)
    ivQr.alpha = if (totalSec > 30) 1.0f else 0.7f
}
