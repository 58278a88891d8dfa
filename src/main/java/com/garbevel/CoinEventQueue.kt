package com.garbevel

import android.content.Context
import android.util.Log
import java.io.File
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * CoinEventQueue — Hybrid Durability
 *
 * Stores coin events as individual JSON files in app-private storage:
 *   <filesDir>/coin_queue/{idempotency_key}.json
 *
 * Flush strategy:
 *   1. Immediate flush after enqueue() (tries to save right away)
 *   2. Background flush every 5 minutes (daemon thread loop)
 *
 * On success: file is deleted.
 * On failure: file stays, will retry on next flush.
 * On restart: existing files are retried (durable across reboots).
 *
 * Each event has a stable idempotency_key = name-based UUID of (session_id + coin_value_php + inserted_at)
 * so a retried event always carries the same key.
 */
class CoinEventQueue(private val context: Context) {

    companion object {
        private const val TAG = "CoinEventQueue"
        private const val QUEUE_DIR = "coin_queue"
        private const val FLUSH_INTERVAL_MS = 5 * 60 * 1000L  // 5 minutes

        private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private var flushThread: Thread? = null
    private var running = false

    private val queueDir: File
        get() {
            val d = File(context.filesDir, QUEUE_DIR)
            if (!d.exists()) d.mkdirs()
            return d
        }

    // ─── Start/Stop background flusher ───────────────────────────────────────

    fun start() {
        if (running) return
        running = true
        flushThread = Thread {
            Log.i(TAG, "CoinEventQueue flush loop started")
            while (running) {
                try {
                    Thread.sleep(FLUSH_INTERVAL_MS)
                    flush()
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Flush loop error: ${e.message}")
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        flushThread?.interrupt()
        flushThread = null
    }

    // ─── Enqueue a coin event ─────────────────────────────────────────────────

    /**
     * Queue a coin event for delivery to Supabase.
     * Immediately attempts a flush in the background.
     * If flush fails, the event stays on disk for retry.
     */
    fun enqueue(sessionId: String, amountPhp: Int, insertedAt: String = ISO_FORMAT.format(Date())) {
        try {
            // Generate idempotency key: name-based UUID of (session_id + value + inserted_at)
            val raw = "$sessionId-$amountPhp-$insertedAt"
            val idempotencyKey = UUID.nameUUIDFromBytes(raw.toByteArray()).toString()

            val event = JSONObject().apply {
                put("idempotency_key", idempotencyKey)
                put("session_id", sessionId)
                put("coin_value_php", amountPhp.toDouble())
                put("inserted_at", insertedAt)
                put("queued_at", ISO_FORMAT.format(Date()))
            }

            val file = File(queueDir, "$idempotencyKey.json")
            file.writeText(event.toString())

            Log.i(TAG, "Queued coin event: ₱$amountPhp session=$sessionId key=$idempotencyKey")

            // Immediate flush attempt in background
            Thread { flush() }.start()

        } catch (e: Exception) {
            Log.e(TAG, "Enqueue error: ${e.message}")
        }
    }

    // ─── Flush pending events to Supabase in batches ────────────────────────

    fun flush() {
        val files = queueDir.listFiles { f -> f.extension == "json" } ?: return
        if (files.isEmpty()) return

        Log.i(TAG, "Flushing ${files.size} pending coin event(s)...")

        // Get device hash and token from TimerService's licenseManager
        val licenseManager = TimerService.instance?.licenseManager
        val token    = licenseManager?.getToken()

        if (licenseManager == null || token == null) { Log.w(TAG, "No token — skipping flush (device not activated)"); return }

        val deviceHash = licenseManager.getDeviceHashPublic()

        // Batch up to 100 events per request
        val batch = files.take(100)
        val events = JSONArray()
        val eventFiles = mutableListOf<File>()

        for (file in batch) {
            try {
                val event = JSONObject(file.readText())
                events.put(event)
                eventFiles.add(file)
            } catch (e: Exception) {
                Log.e(TAG, "Bad queue file ${file.name} — deleting: ${e.message}")
                file.delete()
            }
        }

        if (events.length() == 0) return

        val payload = JSONObject().apply {
            put("device_hash", deviceHash)
            put("token", token)
            put("events", events)
        }

        val supabaseUrl = AppState.getLicenseServer(context)
        val url = "$supabaseUrl/coin_event"

        try {
            val request = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()

            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Flush HTTP ${response.code} — will retry in 5 min")
                    return
                }

                val respBody = response.body?.string() ?: ""
                val resp = JSONObject(respBody)
                val accepted  = resp.optInt("accepted",  0)
                val duplicate = resp.optInt("duplicate", 0)
                val rejected  = resp.optInt("rejected",  0)

                Log.i(TAG, "Flush result: accepted=$accepted duplicate=$duplicate rejected=$rejected")

                // Delete processed files (including duplicates — they're handled)
                for (file in eventFiles) file.delete()

                Log.i(TAG, "Flushed ${eventFiles.size} file(s): accepted=$accepted duplicate=$duplicate rejected=$rejected")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Flush network error (offline?) — will retry: ${e.message}")
        }
    }

    /** Get count of pending events (for monitoring/debug) */
    fun pendingCount(): Int = queueDir.listFiles { f -> f.extension == "json" }?.size ?: 0
}
