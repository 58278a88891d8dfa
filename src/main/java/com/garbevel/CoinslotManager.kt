package com.garbevel

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * CoinslotManager — real-time coin pulse polling client.
 *
 * Polls GET /credit on the firmware and uses a (pulse_count, boot_epoch) cursor
 * to detect new coins. This client reads the counter and computes the delta.
 *
 * GET /credit returns JSON with "pulse_count", "boot_epoch" and "accepting".
 *
 * Cursor semantics:
 * • If boot_epoch changes, the firmware rebooted — reset our cursor to the
 *   firmware's current pulse_count (pre-reboot un-credited coins are lost).
 * • If pulse_count decreases (no reboot), the firmware was admin-reset.
 *   Reset cursor to the new pulse_count to avoid re-crediting.
 * • Delta = pulse_count - lastCreditedPulseCount; several coins inserted
 *   within one poll interval appear as a single delta > 1.
 *
 * Cursor persistence: (last_pulse_count, last_boot_epoch) is persisted to
 * SharedPreferences so a relaunch does not re-credit coins already credited.
 *
 * Timeouts: CONNECT_TIMEOUT=1500ms, POLL_INTERVAL_MS=500ms.
 *
 * Thread model:
 *   start() spawns one daemon thread ("CoinCreditPoll"); all network I/O runs there.
 *   coinDeltaListener is always fired via mainHandler.post{} on the UI thread.
 *   stop() sets isPolling=false and interrupts the poll thread.
 */
class CoinslotManager(private val context: Context) {

    companion object {
        private const val TAG = "GarbeVel_CoinslotMgr"

        private const val CONNECT_TIMEOUT  = 1500L   // ms
        private const val READ_TIMEOUT      = 1500L   // ms
        private const val POLL_INTERVAL_MS  = 500L    // ms
        private const val ACCEPT_PUSH_THROTTLE_MS = 10_000L // re-push accept=true at most once per 10s on mismatch
        private const val PREFS_NAME        = "garbevel_prefs"
        private const val KEY_LAST_PULSE    = "cs_last_credited_pulse"
        private const val KEY_LAST_EPOCH    = "cs_last_boot_epoch"
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    private var pollThread: Thread? = null
    private val isPolling = AtomicBoolean(false)

    // Cursor state — read/written on the background poll thread after start().
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var lastCreditedPulseCount: Long = 0L
    private var lastKnownBootEpoch: Long = 0L

    // Accept-push throttle: tracks wall-clock ms of last re-push so we don't
    // flood the firmware if we persistently disagree on accepting state.
    @Volatile private var lastAcceptPushMs: Long = 0L

    // Posts coinDeltaListener calls onto the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Called on the main thread when N new coins have been detected.
     * The `delta` tells the listener how many pulses arrived.
     *
     * Called via mainHandler.post{} — guaranteed safe to show UI from here.
     */
    private var coinDeltaListener: ((delta: Int, totalPulse: Long) -> Unit)? = null

    fun onCoinDelta(listener: (delta: Int, totalPulse: Long) -> Unit) {
        coinDeltaListener = listener
    }

    fun start() {
        // A second start() while polling is a no-op. This keeps a running loop from having its
        // cursor reloaded underneath it.
        if (isPolling.get()) {
            Log.d(TAG, "start() called but already polling — ignored")
            return
        }

        // Restore cursor from persistence before spawning the thread.
        lastCreditedPulseCount = prefs.getLong(KEY_LAST_PULSE, 0L)
        lastKnownBootEpoch     = prefs.getLong(KEY_LAST_EPOCH, 0L)

        Log.d(TAG, "▶ CoinCreditPoll START — cursor: " +
            "epoch=$lastKnownBootEpoch pulse=$lastCreditedPulseCount")
        isPolling.set(true)
        pollThread = Thread { pollLoop() }.also {
            it.isDaemon = true
            it.name     = "CoinCreditPoll"
            it.start()
        }
    }

    fun stop() {
        // getAndSet makes only the first stop() log. The interrupt is still sent every time.
        if (isPolling.getAndSet(false)) {
            Log.d(TAG, "■ CoinCreditPoll STOP requested")
        }
        pollThread?.interrupt()
        pollThread = null
    }

    // ── Background poll loop ───────────────────────────────────────────────

    private fun pollLoop() {
        Log.d(TAG, "CoinCreditPoll thread running")
        // The loop ends when either the flag is cleared or the thread is interrupted. stop() does
        // both, so a sleeping thread wakes at once.
        while (isPolling.get() && !Thread.currentThread().isInterrupted) {
            val baseUrl = AppState.getEsp32Base(context)
            // An empty base and this fixed address both count as no firmware address yet, so the
            // loop waits 2000ms and rechecks instead of polling.
            if (baseUrl.isEmpty() || baseUrl == "http://0.0.0.0:8000") {
                // No usable firmware address yet — back off without spamming.
                sleepOrBreak(2000)
                continue
            }

            try {
                val request = Request.Builder()
                    .url("$baseUrl/credit")
                    .get()
                    .build()

                val response = httpClient.newCall(request).execute()
                // Read the body before close(). The status code is still readable afterwards.
                val body = response.body?.string() ?: ""
                response.close()

                // An empty body counts as a failed tick, like a non-2xx status. The cursor is left
                // unchanged.
                if (response.isSuccessful && body.isNotEmpty()) {
                    processCredit(body)
                } else {
                    Log.w(TAG, "GET /credit: HTTP ${response.code} — skipping")
                }

            } catch (e: InterruptedException) {
                // Restore the interrupt flag so the thread still reads as interrupted after the
                // break.
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                // Network error (timeout, connection refused) — non-fatal, just skip this tick.
                Log.w(TAG, "GET /credit failed (network blip, non-fatal): ${e.message}")
            }

            // Every tick sleeps, including failed ones. A timed-out poll therefore repeats after
            // up to 1500ms plus 500ms.
            sleepOrBreak(POLL_INTERVAL_MS)
        }
        Log.d(TAG, "■ CoinCreditPoll thread exited")
    }

    // ── Credit processing ──────────────────────────────────────────────────

    /**
     * Parses the /credit response and fires coinDeltaListener with the delta.
     * All cursor logic lives here.
     *
     * Edge cases handled:
     *   A. Normal: delta = newCount - lastKnown. E.g., 1 coin or 10 coins in one window.
     *   B. Firmware reboot: boot_epoch changed → reset cursor to current pulse_count.
     *   C. Firmware admin reset: pulse_count decreased (no epoch change) → reset cursor.
     *   D. accepting=false: the pulse delta is still credited.
     *   E. Re-push accept=true: whenever firmware says accepting=false but LicenseGate
     *      says time is available (mismatch), re-push accept so slot self-heals.
     *   F. First contact: sync cursor to firmware's current total but
     *      do NOT credit existing coins.
     */
    private fun processCredit(body: String) {
        val json: JSONObject
        try {
            json = JSONObject(body)
        } catch (e: Exception) {
            Log.w(TAG, "processCredit: JSON parse error — $body")
            return
        }

        // -1 marks a missing field. accepting defaults to true, so a response without it never
        // triggers a re-push.
        val newTotal    = json.optLong("pulse_count", -1L)
        val bootEpoch   = json.optLong("boot_epoch",  -1L)
        val accepting   = json.optBoolean("accepting", true)

        // Rejects missing fields and negative values alike, without touching the cursor.
        if (newTotal < 0 || bootEpoch < 0) {
            Log.w(TAG, "processCredit: malformed response — missing pulse_count or boot_epoch")
            return
        }

        Log.d(TAG, "GET /credit: boot_epoch=$bootEpoch pulse_count=$newTotal accepting=$accepting " +
            "cursor=(epoch=$lastKnownBootEpoch pulse=$lastCreditedPulseCount)")

        // ── E: Re-push accept=true on mismatch (self-heal) ──
        // If firmware says accepting=false but LicenseGate says time is available,
        // re-push accept=true. Throttled to once per ACCEPT_PUSH_THROTTLE_MS.
        if (!accepting && LicenseGate.canCreditTime(context)) {
            val now = System.currentTimeMillis()
            // lastAcceptPushMs starts at 0, so the first mismatch pushes immediately. After a push
            // at time t, the next can happen only at t+10000 or later.
            if (now - lastAcceptPushMs >= ACCEPT_PUSH_THROTTLE_MS) {
                lastAcceptPushMs = now
                Log.w(TAG, "MISMATCH: firmware accepting=false but license is valid — " +
                    "re-pushing accept=true to firmware (self-healing)")
                LicenseGate.pushExpiryToFirmware(context, true, null)
            }
        }

        // ── B: Firmware reboot → boot_epoch changed ───────────────────────────
        if (bootEpoch != lastKnownBootEpoch && lastKnownBootEpoch != 0L) {
            // This check must run before first contact. It only fires when a cursor already exists
            // (epoch not 0), so a fresh install is not logged as a reboot.
            Log.w(TAG, "FIRMWARE REBOOT DETECTED: epoch $lastKnownBootEpoch → $bootEpoch. " +
                "Resetting cursor to $newTotal. Any pre-reboot un-credited pulses are lost.")
            // Audit the potential gap — we can't know how many pulses were counted but not credited.
            // Log with delta=0 as a sentinel to signal the reboot event itself.
            LicenseGate.auditLostCoin(context, 0, "firmware_reboot_cursor_reset:old_epoch=${lastKnownBootEpoch}_new_epoch=${bootEpoch}")
            // The cursor jumps to the current count, so pulses counted after the reboot but before
            // this poll are never credited.
            updateCursor(newTotal, bootEpoch)
            return
        }

        // ── F: First contact — sync cursor, do NOT credit existing coins ──────
        if (lastKnownBootEpoch == 0L) {
            // A stored epoch of 0 means no cursor was ever saved. Coins already in the counter are
            // adopted, not credited.
            Log.d(TAG, "First contact with firmware — initialising cursor to $newTotal")
            updateCursor(newTotal, bootEpoch)
            return
        }

        // ── C: pulse_count decreased without reboot → admin reset ────────────
        if (newTotal < lastCreditedPulseCount) {
            Log.w(TAG, "pulse_count DECREASED ($lastCreditedPulseCount → $newTotal): " +
                "admin /reset detected. Resetting cursor.")
            // The pulse count dropped while the epoch stayed the same. Resetting to the lower
            // value stops the old range from being counted again.
            LicenseGate.auditLostCoin(context, 0, "firmware_admin_reset:pulse_was=${lastCreditedPulseCount}_now=$newTotal")
            updateCursor(newTotal, bootEpoch)
            return
        }

        // ── A / D: Normal delta — may be >1 (simultaneous insertion) ─────────
        val delta = (newTotal - lastCreditedPulseCount).toInt()
        // Example: cursor 12 and pulse_count 15 give delta 3, reported as one call. A delta of 0
        // does nothing.
        if (delta > 0) {
            Log.d(TAG, "🪙 COIN DELTA: +$delta pulses (cursor $lastCreditedPulseCount → $newTotal accepting=$accepting)")
            // The cursor is persisted before the listener runs. If the process dies in between,
            // those coins are lost, never credited twice.
            updateCursor(newTotal, bootEpoch)
            // Fire listener on main thread, passing the delta.
            val capturedDelta = delta
            val capturedTotal = newTotal
            mainHandler.post {
                // The listener is read when the post runs on the main thread. If none is set, the
                // delta is dropped even though the cursor has moved.
                coinDeltaListener?.invoke(capturedDelta, capturedTotal)
            }
        }
        // delta == 0: no new coins — silent (do not log; fires every poll).
    }

    /** Persist the cursor so it survives APK kills and relaunches. */
    private fun updateCursor(pulseCount: Long, bootEpoch: Long) {
        lastCreditedPulseCount = pulseCount
        lastKnownBootEpoch     = bootEpoch
        // apply() writes asynchronously. The in-memory fields are already updated, so the next
        // tick uses the new cursor.
        prefs.edit()
            .putLong(KEY_LAST_PULSE, pulseCount)
            .putLong(KEY_LAST_EPOCH, bootEpoch)
            .apply()   // async disk write — safe on background thread
    }

    private fun sleepOrBreak(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // Re-set the flag so the loop condition sees the interrupt and exits.
            Thread.currentThread().interrupt()
        }
    }
}
