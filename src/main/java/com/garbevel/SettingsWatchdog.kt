package com.garbevel

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

private const val TAG = "SettingsWatchdog"

/**
 * SettingsWatchdog — the "Layer 2 UsageStats watchdog" of [SettingsRestrictionMap].
 *
 * Every second it asks UsageStatsManager which activity last came to the foreground and
 * looks its class up with [SettingsRestrictionMap.findByActivityClass]. For a gated screen
 * it calls [onGated] with the screen's label, once per screen shown ([resetLastSeen] clears
 * the memory of the last one). Needs PACKAGE_USAGE_STATS; without it the query finds nothing.
 *
 * [openAdminWindow] lifts the kiosk restrictions for [ADMIN_WINDOW_MS]; the watchdog stays
 * silent meanwhile, and the restrictions are put back when the window ends.
 */
class SettingsWatchdog(private val ctx: Context, private val onGated: (String) -> Unit) {

    companion object {
        const val POLL_INTERVAL_MS = 1_000L
        /** How far back each poll looks for foreground events. */
        const val LOOKBACK_MS = 10_000L
        /** How long the admin window keeps the restrictions lifted. */
        const val ADMIN_WINDOW_MS = 5 * 60_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager

    /** Class of the last foreground activity handled, so one screen is gated once. */
    private var lastSeen: String? = null
    /** Time stamp of the last foreground event handled, so one event is read once. */
    private var lastEventTs = 0L
    /** Wall-clock end of the admin window; 0 while it is closed. */
    private var adminWindowEndMs = 0L

    private val pollRunnable = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    private val endAdminWindow = Runnable {
        adminWindowEndMs = 0L
        KioskLockdown.reengageAfterAdmin(ctx)
        // The screen in front when the window ends is judged afresh.
        resetLastSeen()
        Log.i(TAG, "Admin window ended — restrictions re-engaged")
    }

    fun start() {
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
    }

    fun stop() {
        handler.removeCallbacks(pollRunnable)
    }

    fun resetLastSeen() {
        lastSeen = null
    }

    /** Lifts the restrictions (KioskLockdown.enableAdminMode) and re-engages them after [ADMIN_WINDOW_MS]. */
    fun openAdminWindow() {
        adminWindowEndMs = System.currentTimeMillis() + ADMIN_WINDOW_MS
        KioskLockdown.enableAdminMode(ctx)
        handler.removeCallbacks(endAdminWindow)
        handler.postDelayed(endAdminWindow, ADMIN_WINDOW_MS)
        Log.i(TAG, "Admin window open for ${ADMIN_WINDOW_MS / 1000}s")
    }

    /** Time left in the admin window, 0 when it is closed. */
    fun adminWindowRemainingMs(): Long =
        if (adminWindowEndMs == 0L) 0L
        else (adminWindowEndMs - System.currentTimeMillis()).coerceAtLeast(0L)

    private fun poll() {
        if (adminWindowRemainingMs() > 0) return
        val now = System.currentTimeMillis()
        val events = try { usm?.queryEvents(now - LOOKBACK_MS, now) } catch (t: Throwable) {
            Log.w(TAG, "queryEvents failed: ${t.message}"); null
        } ?: return

        // ACTIVITY_RESUMED (API 29) has the same value as MOVE_TO_FOREGROUND before it.
        val foreground = if (Build.VERSION.SDK_INT >= 29) UsageEvents.Event.ACTIVITY_RESUMED
                         else @Suppress("DEPRECATION") UsageEvents.Event.MOVE_TO_FOREGROUND
        var latestClass: String? = null
        var latestTs = 0L
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            if (e.eventType == foreground && e.className != null && e.timeStamp >= latestTs) {
                latestClass = e.className; latestTs = e.timeStamp
            }
        }
        val cls = latestClass ?: return
        if (latestTs <= lastEventTs) return
        lastEventTs = latestTs

        if (cls == lastSeen) return
        lastSeen = cls
        val screen = SettingsRestrictionMap.findByActivityClass(cls) ?: return
        Log.i(TAG, "Gated screen in front: ${screen.label} ($cls)")
        onGated(screen.label)
    }
}
