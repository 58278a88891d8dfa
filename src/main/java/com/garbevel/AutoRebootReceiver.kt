package com.garbevel

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires when the auto-reboot alarm goes off.
 *
 * Reschedules the next occurrence, then checks whether a session is active.
 * If so, this reboot is skipped. Otherwise, trigger DevicePolicyManager.reboot()
 * — only works if this app is the Device Owner of the device.
 */
class AutoRebootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AutoRebootReceiver"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != AutoReboot.ACTION_AUTOREBOOT_FIRE) return
        Log.i(TAG, "Auto-reboot alarm fired")

        // Always reschedule the next occurrence first. Even if we skip this
        // reboot below, tomorrow's reboot needs to be queued.
        try { AutoReboot.rescheduleIfEnabled(ctx) } catch (t: Throwable) { Log.e(TAG, "Rescheduling the next auto-reboot failed", t) }

        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null || !dpm.isDeviceOwnerApp(ctx.packageName)) {
            Log.w(TAG, "Not Device Owner — skipping reboot")
            return
        }

        // Skip the reboot if a session is currently active.
        val active = AppState.secondsLeft > 0 || AppState.timerRunning || AppState.isFreeMode
        if (active) {
            Log.i(TAG, "Paid/free session active (secondsLeft=${AppState.secondsLeft}) — skipping reboot; tomorrow's alarm already scheduled")
            return
        }

        try {
            val admin = ComponentName(ctx, PisoDeviceAdminReceiver::class.java)
            Log.i(TAG, "Calling DPM.reboot() now")
            dpm.reboot(admin)
        } catch (t: Throwable) {
            Log.e(TAG, "DPM.reboot() failed", t)
        }
    }
}
