/*
 * Accumulates coin amounts and coin counts for one session in memory, then reports the finished
 * session to the license server as JSON. A session opens through onSessionStart or through
 * onCoinAdded when none is active, and onCoinAdded adds to the running totals. onSessionEnd copies
 * the totals, hands them to closeSession on a new thread, and resets the fields for the next
 * session. closeSession needs a token from TimerService.instance's licenseManager and the server
 * address from AppState. Failures are only logged.
 */
package com.garbevel

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// =============================================================================
// SessionTracker.kt – Tracks active coin session and closes it on the server
// when the session ends.
//
// Thread safety: server close is done on a background thread.
// =============================================================================

class SessionTracker(private val context: Context) {

    companion object {
        private const val TAG = "SessionTracker"
        /**
         * Timestamps are formatted in UTC, so the literal Z suffix matches the clock used. The
         * companion holds one formatter for all instances.
         */
        private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * These timeouts bound how long the background close thread can block: 10 seconds to connect
     * and 15 seconds between reads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // ── Session state ──
    private var sessionId   = UUID.randomUUID().toString()
    /**
     * The fields hold values even before any session starts, so currentSessionId always returns a
     * UUID. The totals count only after sessionActive becomes true.
     */
    private var startedAt   = ISO_FORMAT.format(Date())
    private var totalPhp    = 0
    private var totalCoins  = 0
    private var sessionActive = false

    // =========================================================================
    // onSessionStart — begins a new session with its first coin
    // =========================================================================
    fun onSessionStart(amountPhp: Int) {
        // Each session gets a fresh UUID, and the first coin seeds the totals, so a 5-peso coin
        // gives totalPhp 5 and totalCoins 1.
        sessionId     = UUID.randomUUID().toString()
        startedAt     = ISO_FORMAT.format(Date())
        totalPhp      = amountPhp
        totalCoins    = 1
        sessionActive = true
        Log.i(TAG, "Session started: id=$sessionId ₱$amountPhp")
    }

    // =========================================================================
    // onCoinAdded — called each time another coin is inserted on top
    // =========================================================================
    fun onCoinAdded(amountPhp: Int) {
        // A coin that arrives with no open session begins one, so callers need not call
        // onSessionStart first.
        if (!sessionActive) {
            // First coin — treat as session start
            onSessionStart(amountPhp)
            return
        }
        // After a 5-peso start, adding 10 gives totalPhp 15 and totalCoins 2.
        totalPhp   += amountPhp
        totalCoins += 1
        Log.i(TAG, "Coin added to session: +₱$amountPhp total=₱$totalPhp")
    }

    /** Returns this session's UUID. */
    fun currentSessionId(): String = sessionId

    // =========================================================================
    // onSessionEnd — closes the active session and resets for the next one
    // =========================================================================
    fun onSessionEnd(totalSeconds: Int, endReason: String = "timer_expired") {
        // Further end calls without a new start return here, so each started session is reported
        // at most once.
        if (!sessionActive) return
        sessionActive = false

        // The end time is taken on the caller's thread when the session ends, not when the request
        // later runs.
        val endedAt = ISO_FORMAT.format(Date())

        Log.i(TAG, "Session ended: id=$sessionId reason=$endReason ₱$totalPhp ${totalSeconds}s")

        // Snapshot the ending session before the fields are reset below
        val closedId        = sessionId
        val closedStartedAt = startedAt
        val closedCoins     = totalCoins
        val closedPhp       = totalPhp

        // Close on background thread
        Thread {
            // The lambda captures only locals and parameters, so the field reset that follows on
            // this thread cannot change what is sent.
            closeSession(closedId, closedStartedAt, closedCoins, closedPhp, totalSeconds, endedAt, endReason)
        }.start()

        // Reset for next session
        sessionId     = UUID.randomUUID().toString()
        // A new id and start time are prepared in advance. sessionActive stays false until the
        // next coin or start call.
        startedAt     = ISO_FORMAT.format(Date())
        totalPhp      = 0
        totalCoins    = 0
    }

    // =========================================================================
    // Server API call
    // =========================================================================
    private fun closeSession(
        closedId: String,
        closedStartedAt: String,
        closedCoins: Int,
        closedPhp: Int,
        totalSeconds: Int,
        endedAt: String,
        endReason: String
    ) {
        // If no TimerService instance or token exists, the close is dropped, not queued or
        // retried.
        val licenseMgr = TimerService.instance?.licenseManager
        val token      = licenseMgr?.getToken()
        if (licenseMgr == null || token == null) {
            Log.w(TAG, "No token — skipping session_close")
            return
        }
        val deviceHash = licenseMgr.getDeviceHashPublic()
        val server     = AppState.getLicenseServer(context)

        val sessionJson = JSONObject().apply {
            put("session_id",            closedId)
            put("started_at",            closedStartedAt)
            put("ended_at",              endedAt)
            put("total_seconds",         totalSeconds)
            put("total_coins_inserted",  closedCoins)
            // The amount is sent as a decimal number, so 15 becomes 15.0.
            put("total_php",             closedPhp.toDouble())
            put("end_reason",            endReason)
        }

        val body = JSONObject().apply {
            put("device_hash", deviceHash)
            put("token",       token)
            put("session",     sessionJson)
        }

        try {
            val request = Request.Builder()
                .url("$server/session_close")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // The call blocks this background thread, and use closes the response after the status
            // check.
            http.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    Log.i(TAG, "Session closed on server: $closedId")
                } else {
                    // A non-success status is only logged, and the session is not resent.
                    Log.w(TAG, "session_close HTTP ${resp.code} — session data may be delayed")
                }
            }
        } catch (e: Exception) {
            // Non-fatal for service operation
            Log.w(TAG, "session_close network error: ${e.message}")
        }
    }
}
