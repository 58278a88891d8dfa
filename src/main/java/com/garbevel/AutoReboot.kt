package com.garbevel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar
import java.util.Locale

/**
 * Schedules a daily automatic reboot at the user-configured time.
 *
 * The reboot itself goes through DevicePolicyManager.reboot(), which needs a
 * Device Owner app. AutoReboot wraps that in a recurring alarm.
 *
 * The alarm is set with `setExactAndAllowWhileIdle` so it survives Doze.
 * On fire, AutoRebootReceiver checks if a payment session is active and
 * skips the reboot if so (re-scheduling for tomorrow).
 */
object AutoReboot {

    private const val TAG = "AutoReboot"
    private const val REQUEST_CODE = 0x50520001

    const val ACTION_AUTOREBOOT_FIRE = "com.garbevel.ACTION_AUTOREBOOT_FIRE"

    /** Re-schedule (or cancel) the next auto-reboot based on settings. */
    fun rescheduleIfEnabled(ctx: Context) {
        try {
            if (!AppState.isAutoRebootEnabled(ctx)) { cancel(ctx); return }
            val h = AppState.getAutoRebootHour(ctx)
            val m = AppState.getAutoRebootMinute(ctx)
            schedule(ctx, h, m)
        } catch (t: Throwable) {
            Log.w(TAG, "rescheduleIfEnabled failed: ${t.message}")
        }
    }

    fun schedule(ctx: Context, hour: Int, minute: Int) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pi = buildPendingIntent(ctx)
            val triggerMs = nextOccurrenceMillis(hour, minute)
            // Exact alarm that also fires while the device is in Doze.
            when {
                Build.VERSION.SDK_INT >= 23 -> {
                    try {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
                    } catch (_: SecurityException) {
                        // Exact alarms may be refused; fall back to an inexact alarm
                        // so the reboot still happens.
                        am.set(AlarmManager.RTC_WAKEUP, triggerMs, pi)
                    }
                }
                else -> am.setExact(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            }
            val cal = Calendar.getInstance().apply { timeInMillis = triggerMs }
            Log.i(TAG, "Auto-reboot scheduled for " +
                String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
        } catch (t: Throwable) {
            Log.e(TAG, "schedule failed", t)
        }
    }

    fun cancel(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(buildPendingIntent(ctx))
            Log.i(TAG, "Auto-reboot cancelled")
        } catch (t: Throwable) {
            Log.w(TAG, "cancel failed: ${t.message}")
        }
    }

    /** Next scheduled trigger formatted as e.g. "Tue 06:00". */
    fun nextRebootSummary(ctx: Context): String {
        if (!AppState.isAutoRebootEnabled(ctx)) return "Disabled"
        val h = AppState.getAutoRebootHour(ctx)
        val m = AppState.getAutoRebootMinute(ctx)
        val triggerMs = nextOccurrenceMillis(h, m)
        val cal = Calendar.getInstance().apply { timeInMillis = triggerMs }
        val dayName = when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "Sun"; Calendar.MONDAY -> "Mon"; Calendar.TUESDAY -> "Tue"
            Calendar.WEDNESDAY -> "Wed"; Calendar.THURSDAY -> "Thu"; Calendar.FRIDAY -> "Fri"
            else -> "Sat"
        }
        return String.format(Locale.US, "%s %02d:%02d", dayName, h, m)
    }

    // ── internals ──

    private fun buildPendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, AutoRebootReceiver::class.java).apply {
            action = ACTION_AUTOREBOOT_FIRE
            component = ComponentName(ctx, AutoRebootReceiver::class.java)
        }
        val flags = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
    }

    private fun nextOccurrenceMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance()
        val now = cal.timeInMillis
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= now) {
            // Time already passed today — schedule for tomorrow.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }
}
