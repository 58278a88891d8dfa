package com.garbevel

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * BatterySenderService — pushes the phone's battery level to the ESP32 boards.
 *
 * ARCHITECTURE
 * ────────────
 * 1. Registers Android's built-in BATTERY_CHANGED broadcast so an update is
 *    sent whenever the battery state changes.
 * 2. Uses an ExecutorService (4 threads) to send to the channels in parallel.
 * 3. Sends to every registered channel on each trigger; the ESP32 side
 *    decides what to do with the update.
 * 4. A SEND_NOW or ESP32_BASE_CHANGED broadcast triggers an immediate send.
 * 5. A periodic send runs as a fallback while the service is running.
 */
class BatterySenderService : Service() {

    companion object {
        const val ACTION_SEND_NOW           = "com.garbevel.BATTERY_SEND_NOW"
        const val ACTION_ESP32_BASE_CHANGED = "com.garbevel.ESP32_BASE_CHANGED"  // sent when base URL changes

        private const val TAG             = "BatterySender"
        private const val READ_TIMEOUT    = 3000
        private const val CONNECTION_TIMEOUT = 3000
        // Fallback periodic send (30 s)
        // Primary trigger is the BATTERY_CHANGED broadcast
        private const val SEND_INTERVAL_MS = 30_000L
    }

    /**
     * Four workers cap concurrent POSTs; further channels queue. Each request can block up to
     * about 6 s (3 s connect plus 3 s read).
     */
    private val executor = Executors.newFixedThreadPool(4)
    /**
     * Read and written only on the main thread (lifecycle callbacks and main-looper handler), so
     * it needs no synchronization.
     */
    private var isRunning = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while isRunning, so clearing the flag in onDestroy also ends a run
     * that was already pending.
     */
    private val sendRunnable = object : Runnable {
        override fun run() {
            if (isRunning) {
                sendBatteryToAllChannels()
                handler.postDelayed(this, SEND_INTERVAL_MS)
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()

        // Fires whenever the phone's battery state changes.
        ContextCompat.registerReceiver(
            this,
            batteryChangeReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )

        // Fires when a send is requested or the ESP32 base URL changes.
        ContextCompat.registerReceiver(
            this,
            sendNowReceiver,
            IntentFilter().apply {
                // This filter is registered not exported, so only broadcasts from this app reach
                // it.
                addAction(ACTION_SEND_NOW)
                addAction(ACTION_ESP32_BASE_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        Log.d(TAG, "BatterySenderService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRunning) {
            isRunning = true
            // The isRunning guard keeps repeated startService calls from starting extra periodic
            // loops.
            handler.post(sendRunnable)
            Log.d(TAG, "BatterySenderService started")
        }
        // START_STICKY has the system recreate the service after a kill, with a null intent, which
        // this method ignores anyway.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        handler.removeCallbacks(sendRunnable)
        // unregisterReceiver throws if the receiver is not registered; that is swallowed so
        // teardown still reaches the executor shutdown.
        try { unregisterReceiver(batteryChangeReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(sendNowReceiver) }       catch (_: Exception) {}
        // Receivers are unregistered first so no new send is submitted to the stopped executor;
        // queued sends still run.
        executor.shutdown()
        Log.d(TAG, "BatterySenderService stopped")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Battery sending ───────────────────────────────────────────────────

    /**
     * Sends current battery % to every registered channel in parallel.
     * Reads slot data freshly from SharedPreferences each time to catch
     * any slots that were registered or removed since the last send.
     */
    private fun sendBatteryToAllChannels() {
        val batteryPercent = getBatteryPercent()
        // Any negative value, including the -1 from getBatteryPercent, skips this round entirely.
        if (batteryPercent < 0) {
            Log.w(TAG, "Could not read battery level")
            return
        }

        val base = AppState.getEsp32Base(this)

        // Read registered slots from SharedPreferences (always fresh)
        val prefs = getSharedPreferences("smart_charging_prefs", Context.MODE_PRIVATE)
        val slotsJson = prefs.getString("slots_json", "[]") ?: "[]"

        val slots: JSONArray = try {
            JSONArray(slotsJson)
        } catch (e: Exception) {
            // Malformed JSON skips this round; the next trigger reads the prefs again.
            return   // no slots yet
        }

        for (i in 0 until slots.length()) {
            val slot = slots.optJSONObject(i) ?: continue
            // Entries without channelIndex fall back to their array position, e.g. the third entry
            // goes to channel 2.
            val channelIndex = slot.optInt("channelIndex", i)
            sendBatteryToChannel(base, channelIndex, batteryPercent)
        }
    }

    private fun sendBatteryToChannel(base: String, channel: Int, percent: Int) {
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // Produces "$base/battery?channel=2" for channel 2; base is inserted as given.
                val url = URL("$base/battery?channel=$channel")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT
                conn.doOutput = true

                // Body is {"battery":87} for 87%.
                val body = JSONObject().apply { put("battery", percent) }.toString()
                OutputStreamWriter(conn.outputStream).use { it.write(body) }

                // Reading responseCode waits for the reply, bounded by READ_TIMEOUT.
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "✓ Sent $percent% → ch$channel @ $base")
                } else {
                    Log.w(TAG, "✗ HTTP $code from ch$channel @ $base")
                }

            } catch (e: Exception) {
                // Failures are only logged, never retried; the next trigger sends again.
                Log.w(TAG, "✗ Error sending to ch$channel @ $base: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
    }

    // ── Receivers ─────────────────────────────────────────────────────────

    /**
     * Fires when the phone battery state changes.
     */
    private val batteryChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // BATTERY_CHANGED is sticky, so registering in onCreate delivers it at once and
            // triggers a send. It also fires on every level change, each time posting to all
            // channels.
            if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                sendBatteryToAllChannels()
            }
        }
    }

    /**
     * Receives SEND_NOW and ESP32_BASE_CHANGED.
     */
    private val sendNowReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                ACTION_SEND_NOW,
                ACTION_ESP32_BASE_CHANGED -> sendBatteryToAllChannels()
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun getBatteryPercent(): Int {
        return try {
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Capacity is a percentage, 0 to 100.
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) { -1 }
    }
}
