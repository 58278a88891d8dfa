package com.garbevel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * LicenseGate — decides whether coins may credit time, and tells the coin slot firmware.
 *
 * canCreditTime: true while the device is licensed (it holds a token from the licence
 * server's yes, see LicenseManager) or still inside its trial.
 * pushExpiryToFirmware: POST {"accept": true|false} to <ESP32>/accept on a background thread;
 * the result goes to the callback on the main thread.
 * auditLostCoin: bounded, timestamped log of pulses that credited no time, with the reason.
 */
object LicenseGate {

    private const val TAG = "LicenseGate"

    /** Key (in LicenseManager.PREFS_NAME) of the lost-coin audit: a JSON array, oldest first. */
    const val KEY_LOST_COIN_AUDIT = "lost_coin_audit"
    /** Entries kept in the lost-coin audit; older ones are dropped. */
    const val MAX_AUDIT_ENTRIES = 100

    private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .build()
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** True while licensed (a token from the licence server) or inside the trial. */
    fun canCreditTime(ctx: Context): Boolean {
        val mgr = LicenseManager(ctx)
        return mgr.getToken() != null || !mgr.isTrialExpired()
    }

    /**
     * POST {"accept": accept} to AppState.getEsp32Base(ctx) + "/accept" on a background thread.
     * callback(true) on the main thread when the firmware answered 2xx, else callback(false).
     */
    fun pushExpiryToFirmware(ctx: Context, accept: Boolean, callback: ((Boolean) -> Unit)?) {
        val base = AppState.getEsp32Base(ctx)
        Thread {
            val ok = try {
                val body = JSONObject().apply { put("accept", accept) }
                val request = Request.Builder()
                    .url("$base/accept")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) Log.w(TAG, "POST /accept accept=$accept: HTTP ${resp.code}")
                    resp.isSuccessful
                }
            } catch (e: Exception) {
                Log.w(TAG, "POST /accept accept=$accept failed: ${e.message}")
                false
            }
            Log.i(TAG, "Firmware accept=$accept pushed: ok=$ok")
            mainHandler.post { callback?.invoke(ok) }
        }.apply { isDaemon = true; name = "LicenseGateAccept"; start() }
    }

    /** Appends {ts, ts_ms, delta, reason} to the bounded lost-coin audit and logs it. */
    fun auditLostCoin(ctx: Context, delta: Int, reason: String) {
        val now = System.currentTimeMillis()
        Log.w(TAG, "LOST COIN audit: delta=$delta reason=$reason")
        synchronized(this) {
            val prefs = ctx.getSharedPreferences(LicenseManager.PREFS_NAME, Context.MODE_PRIVATE)
            val old = try {
                JSONArray(prefs.getString(KEY_LOST_COIN_AUDIT, "[]") ?: "[]")
            } catch (e: Exception) { JSONArray() }
            val entry = JSONObject().apply {
                put("ts", ISO_FORMAT.format(Date(now)))
                put("ts_ms", now)
                put("delta", delta)
                put("reason", reason)
            }
            val kept = JSONArray()
            for (i in maxOf(0, old.length() + 1 - MAX_AUDIT_ENTRIES) until old.length()) kept.put(old.get(i))
            kept.put(entry)
            prefs.edit().putString(KEY_LOST_COIN_AUDIT, kept.toString()).apply()
        }
    }
}
