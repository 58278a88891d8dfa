package com.garbevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Listens for an explicit-PIN ADB uninstall request.
 *
 * Trigger from your computer with:
 *   adb shell am broadcast -a com.garbevel.ADB_UNINSTALL \
 *      -n com.garbevel/.AdbUninstallReceiver --es pin YOUR_ADMIN_PIN
 *
 * On correct PIN this clears Device Owner so the next adb `uninstall` command
 * will work (Android blocks uninstall while Device Owner is set).
 */
class AdbUninstallReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "AdbUninstallRx"
        const val ACTION = "com.garbevel.ADB_UNINSTALL"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val pin = intent.getStringExtra("pin") ?: ""
        val expected = AppState.getAdminPin(ctx)
        if (pin != expected) {
            Log.w(TAG, "ADB uninstall rejected — wrong PIN")
            return
        }
        Log.i(TAG, "ADB uninstall accepted — clearing Device Owner")
        KioskLockdown.clearDeviceOwner(ctx)
        Log.i(TAG, "Device Owner cleared — ready for uninstall via adb")
        try { TimerService.instance?.stopSelf() } catch (_: Throwable) {}
    }
}
