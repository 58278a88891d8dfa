package com.garbevel

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * LicenseManager — licence token and trial of this device.
 *
 * Licence: the token is whatever a successful POST /heartbeat on the licence server
 * (AppState.getLicenseServer) returns. It is kept in SharedPreferences and is null until the
 * server has said yes. The device is licensed only while it holds such a token.
 *
 * Trial: a fixed length (TRIAL_DURATION_MS) counted from the first construction of a
 * LicenseManager on this install; the start is kept in SharedPreferences and every trial
 * state is derived from it on each read.
 *
 * sendHeartbeat() and reportTrialExpiredToServer() block on the network: callers run them off
 * the main thread (TimerService's start* loops, through the Run closures).
 */
class LicenseManager(ctx: Context) {

    companion object {
        private const val TAG = "LicenseManager"

        /** Fixed trial length: 7 days from the first start. */
        const val TRIAL_DURATION_MS = 7L * 24 * 60 * 60 * 1000

        /** SharedPreferences file of the licence and trial state. */
        const val PREFS_NAME = "garbevel_license"
        /** Wall-clock ms of the trial's start (written once, at the first start). */
        const val KEY_TRIAL_START_MS = "trial_start_ms"
        /** Token returned by the last successful heartbeat. */
        const val KEY_TOKEN = "license_token"

        private val JSON = "application/json".toMediaType()

        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }

    private val context: Context = ctx.applicationContext ?: ctx
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val deviceHash: String by lazy { computeDeviceHash() }

    init {
        // The trial starts at the first start of the app and is never moved forward again.
        if (!prefs.contains(KEY_TRIAL_START_MS)) {
            prefs.edit().putLong(KEY_TRIAL_START_MS, System.currentTimeMillis()).apply()
            Log.i(TAG, "Trial started: ${TRIAL_DURATION_MS / 1000}s")
        }
    }

    // ── Licence ────────────────────────────────────────────────────────────

    /** Token from the licence server's last yes, or null if it never said yes. */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** SHA-256 (hex) of this device's fingerprint: ANDROID_ID plus the Build fields. */
    fun getDeviceHashPublic(): String = deviceHash

    /**
     * POST {device_hash, token} to <licence server>/heartbeat. Blocking.
     * True only on a 2xx answer with {"ok": true, "token": ...}; the returned token is stored.
     * An explicit refusal ({"ok": false}) drops a stored token; a network failure keeps it.
     */
    fun sendHeartbeat(): Boolean {
        val server = AppState.getLicenseServer(context)
        if (server.isEmpty()) {
            Log.w(TAG, "No licence server configured — heartbeat skipped")
            return false
        }
        val body = JSONObject().apply {
            put("device_hash", deviceHash)
            put("token", getToken() ?: JSONObject.NULL)
        }
        return try {
            val request = Request.Builder()
                .url("$server/heartbeat")
                .post(body.toString().toRequestBody(JSON))
                .build()
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                val json = try { JSONObject(text) } catch (e: Exception) { null }
                val ok = json?.optBoolean("ok", false) == true
                val token = json?.optString("token", "") ?: ""
                if (resp.isSuccessful && ok && token.isNotEmpty()) {
                    prefs.edit().putString(KEY_TOKEN, token).apply()
                    Log.i(TAG, "Heartbeat OK — licensed")
                    true
                } else {
                    if (json != null && json.has("ok") && !ok) {
                        prefs.edit().remove(KEY_TOKEN).apply()
                    }
                    Log.w(TAG, "Heartbeat refused: HTTP ${resp.code} ${json?.optString("error", "") ?: ""}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Heartbeat network error: ${e.message}")
            false
        }
    }

    /** POST {device_hash} to <licence server>/trial_expired. Blocking. True on 2xx. */
    fun reportTrialExpiredToServer(): Boolean {
        val server = AppState.getLicenseServer(context)
        if (server.isEmpty()) {
            Log.w(TAG, "No licence server configured — trial expiry not reported")
            return false
        }
        val body = JSONObject().apply { put("device_hash", deviceHash) }
        return try {
            val request = Request.Builder()
                .url("$server/trial_expired")
                .post(body.toString().toRequestBody(JSON))
                .build()
            http.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    Log.i(TAG, "Trial expiry reported to server")
                } else {
                    Log.w(TAG, "trial_expired HTTP ${resp.code}")
                }
                resp.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "trial_expired network error: ${e.message}")
            false
        }
    }

    // ── Trial ──────────────────────────────────────────────────────────────

    /** True once the trial's fixed length has passed since its start. */
    fun isTrialExpired(): Boolean = trialMsLeft() <= 0L

    /** Seconds left in the trial (0 once it has ended, never more than its fixed length). */
    fun trialSecondsLeft(): Long = (trialMsLeft() + 999) / 1000

    private fun trialMsLeft(): Long {
        val start = prefs.getLong(KEY_TRIAL_START_MS, System.currentTimeMillis())
        return (start + TRIAL_DURATION_MS - System.currentTimeMillis()).coerceIn(0L, TRIAL_DURATION_MS)
    }

    // ── Device fingerprint ─────────────────────────────────────────────────

    @SuppressLint("HardwareIds")
    private fun computeDeviceHash(): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        val fingerprint = listOf(
            androidId, Build.MANUFACTURER, Build.BRAND, Build.MODEL,
            Build.DEVICE, Build.BOARD, Build.HARDWARE
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
