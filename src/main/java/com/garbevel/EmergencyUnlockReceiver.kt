package com.garbevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles `adb shell am broadcast -a com.garbevel.EMERGENCY_UNLOCK
 *  --es secret <secret> --es action <unlock|reset_pin|nuke|menu>`.
 *
 * Any action other than unlock / reset_pin / nuke asks [TimerService]
 * to show the emergency menu overlay.
 */
class EmergencyUnlockReceiver : BroadcastReceiver() {

    companion object { private const val TAG = "EmergencyUnlockRx" }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != EmergencyUnlock.ACTION_EMERGENCY_UNLOCK) return
        val secret = intent.getStringExtra(EmergencyUnlock.EXTRA_SECRET)
        val action = intent.getStringExtra("action") ?: "menu"

        if (!EmergencyUnlock.isValidAdbSecret(ctx, secret)) {
            Log.w(TAG, "Rejected broadcast — bad secret")
            return
        }
        Log.i(TAG, "Accepted broadcast — action=$action")

        when (action) {
            "unlock" -> {
                EmergencyUnlock.activateAdminUnlock(ctx)
            }
            "reset_pin" -> {
                EmergencyUnlock.resetAdminPin(ctx)
            }
            "nuke" -> {
                EmergencyUnlock.nuclearReset(ctx)
            }
            else -> {
                // Open the emergency-menu overlay (if TimerService is
                // alive).
                try {
                    TimerService.instance?.showEmergencyMenuOverlay()
                } catch (t: Throwable) { Log.e(TAG, "Emergency menu failed", t) }
            }
        }
    }
}
