package com.garbevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * BootReceiver — fires when the device finishes booting (or is quick-booted)
 * or when the app is updated.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // QUICKBOOT_POWERON is sent by some devices on fast boot instead of BOOT_COMPLETED;
        // MY_PACKAGE_REPLACED restarts the services after an app update.
        val isBoot = action == Intent.ACTION_BOOT_COMPLETED ||
                     action == "android.intent.action.QUICKBOOT_POWERON" ||
                     action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!isBoot) return

        // Re-register the auto-reboot alarm.
        runCatching { AutoReboot.rescheduleIfEnabled(context) }

        // 1. Restart TimerService.
        val svc = Intent(context, TimerService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // A service started this way must call startForeground within a few seconds or the
            // platform stops the app.
            context.startForegroundService(svc)
        else
            context.startService(svc)

        // 2. Restart BatterySenderService.
        runCatching {
            // Wrapped because a background startService can throw on API 26 and later.
            context.startService(Intent(context, BatterySenderService::class.java))
        }

        // 3. After a boot (not an app update), bring LauncherActivity to the
        //    foreground after a short delay.
        if (action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            Handler(Looper.getMainLooper()).postDelayed({
                val launch = Intent(context, LauncherActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                context.startActivity(launch)
            }, 1500L)
        }
    }
}
