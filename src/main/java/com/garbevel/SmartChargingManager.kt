package com.garbevel

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * SmartChargingManager - Manages Smart Charging slots (channel-based).
 *
 * Each slot is addressed on the ESP32 by its integer channel index, sent as the
 * ?channel= query parameter on a single ESP32 base URL.
 *
 * KEY_SCHEMA_VERSION tracks the stored data format. When the stored version is
 * older than SCHEMA_VERSION_CURRENT, loadSlots() migrates the slots, drops the
 * legacy ipAddress field and assigns channel indices.
 */
class SmartChargingManager(private val context: Context) {

    companion object {
        private const val TAG = "SmartCharging"
        private const val PREFS_NAME = "smart_charging_prefs"
        private const val KEY_SLOTS = "slots_json"

        // Schema version guard
        private const val KEY_SCHEMA_VERSION      = "smart_charging_prefs_version"
        private const val SCHEMA_VERSION_CURRENT  = 2   // channel-based model

        private const val POLL_INTERVAL_MS = 5000L
        private const val CONNECTION_TIMEOUT = 3000
        private const val READ_TIMEOUT = 3000
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val slots = mutableListOf<ChargingSlot>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isPolling = false

    // Callback when slot data changes (for UI refresh)
    var onSlotsUpdated: (() -> Unit)? = null

    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isPolling) {
                updateAllSlots()
                mainHandler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
    }

    /** Get all current slots (immutable copy) */
    fun getSlots(): List<ChargingSlot> = slots.toList()

    /** Add a new slot; its channelIndex is set to the next position in the list */
    fun addSlot(slot: ChargingSlot) {
        slot.channelIndex = slots.size
        slots.add(slot)
        saveSlots()
        onSlotsUpdated?.invoke()
    }

    /** Update slot by index */
    fun updateSlot(index: Int, slot: ChargingSlot) {
        if (index in slots.indices) {
            slots[index] = slot
            saveSlots()
            onSlotsUpdated?.invoke()
        }
    }

    /** Remove slot by index */
    fun removeSlot(index: Int) {
        if (index in slots.indices) {
            slots.removeAt(index)
            // The other slots keep their channel indices: each still addresses its own ESP32 channel
            saveSlots()
            onSlotsUpdated?.invoke()
        }
    }

    /** Clear all slots */
    fun clearAllSlots() {
        slots.clear()
        saveSlots()
        onSlotsUpdated?.invoke()
    }

    /**
     * Load slots from SharedPreferences.
     *
     * If the stored version is older than SCHEMA_VERSION_CURRENT, the slots are
     * migrated (legacy fields stripped, channel indices assigned) and the clean
     * schema is persisted.
     *
     * @param onMigrationConflict optional callback fired on the main thread for each
     *   slot whose old ipAddress is non-empty and differs from the ESP32 host.
     */
    fun loadSlots(onMigrationConflict: ((slotId: String, oldIp: String, newChannel: Int) -> Unit)? = null) {
        try {
            val storedVersion = prefs.getInt(KEY_SCHEMA_VERSION, 1)  // default 1 = legacy
            val json = prefs.getString(KEY_SLOTS, "[]") ?: "[]"
            val arr = JSONArray(json)
            slots.clear()

            if (storedVersion < SCHEMA_VERSION_CURRENT) {
                // Migration: parse old per-slot schema, discard the ipAddress field,
                // and detect any slot IPs that differ from the ESP32 host.
                val globalHost = AppState.getEsp32Host(context)
                var channelCounter = 0
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val slotId  = obj.optString("slotId", "slot${i + 1}")
                    val oldIp   = obj.optString("ipAddress", "")          // legacy field — read for conflict detection only
                    val battery = obj.optInt("battery", -1)
                    val minT    = obj.optInt("minThreshold", 30)
                    val maxT    = obj.optInt("maxThreshold", 90)
                    val chIdx   = channelCounter++
                    slots.add(ChargingSlot(
                        slotId    = slotId,
                        channelIndex = chIdx,
                        battery   = battery,
                        minThreshold = minT,
                        maxThreshold = maxT,
                        manualOverride = false,
                        lastUpdate = 0L,
                        isOnline = false
                    ))
                    // Detect IP conflict: slot had its own IP that differs from global host
                    if (oldIp.isNotEmpty() && oldIp != globalHost) {
                        val finalChIdx = chIdx
                        if (onMigrationConflict != null) {
                            mainHandler.post { onMigrationConflict(slotId, oldIp, finalChIdx) }
                        }
                    }
                }
                Log.i("GarbeVelMigration",
                    "Migrated ${slots.size} slots from schema v1 to v$SCHEMA_VERSION_CURRENT " +
                    "(dropped ipAddress, added channelIndex)")
                saveSlots()   // persist clean schema immediately
            } else {
                // Current schema (v2) — channelIndex present
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    slots.add(ChargingSlot(
                        slotId       = obj.optString("slotId", "slot${i + 1}"),
                        channelIndex = obj.optInt("channelIndex", i),
                        battery      = obj.optInt("battery", -1),
                        isCharging   = false,
                        minThreshold = obj.optInt("minThreshold", 30),
                        maxThreshold = obj.optInt("maxThreshold", 90),
                        manualOverride = false,
                        lastUpdate   = 0L,
                        isOnline     = false
                    ))
                }
            }

            Log.d(TAG, "Loaded ${slots.size} slots (schema v$storedVersion)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load slots", e)
        }
    }

    private fun saveSlots() {
        try {
            val arr = JSONArray()
            for (s in slots) {
                val obj = JSONObject()
                obj.put("slotId",       s.slotId)
                obj.put("channelIndex", s.channelIndex)
                obj.put("battery",      s.battery)
                obj.put("isCharging",   s.isCharging)
                obj.put("minThreshold", s.minThreshold)
                obj.put("maxThreshold", s.maxThreshold)
                arr.put(obj)
            }
            // Always write schema version alongside slot data
            prefs.edit()
                .putString(KEY_SLOTS, arr.toString())
                .putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION_CURRENT)
                .apply()
            Log.d(TAG, "Saved ${slots.size} slots (schema v$SCHEMA_VERSION_CURRENT)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save slots", e)
        }
    }

    // ── Polling ───────────────────────────────────────────────────────

    fun startPolling() {
        if (!isPolling) {
            isPolling = true
            mainHandler.post(pollRunnable)
            Log.d(TAG, "Polling started")
        }
    }

    fun stopPolling() {
        isPolling = false
        mainHandler.removeCallbacks(pollRunnable)
        Log.d(TAG, "Polling stopped")
    }

    // ── URL builder ───────────────────────────────────────────────────

    /**
     * Build a full ESP32 URL for the given endpoint path and optional channel index.
     *
     * @param path       API path, e.g. "/battery", "/status"
     * @param channelIndex  ?channel= query param appended when non-null
     */
    private fun buildUrl(path: String, channelIndex: Int? = null): String {
        val base = AppState.getEsp32Base(context)
        return if (channelIndex != null) "$base$path?channel=$channelIndex" else "$base$path"
    }

    // ── Polling ───────────────────────────────────────────────────────

    /**
     * Refresh all slots.
     *
     * For each slot, the device's current battery percentage (when valid) is
     * sent via sendBatteryNow(), then the slot status is requested.
     */
    fun updateAllSlots() {
        // Read the current battery percentage from the device; -1 if unavailable.
        val batteryPct = try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
            bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        } catch (_: Exception) { -1 }

        slots.forEachIndexed { index, _ ->
            // Forward the battery level before each status poll
            if (batteryPct in 0..100) sendBatteryNow(index, batteryPct)
            updateSlotStatus(index)
        }
    }

    fun updateSlotStatus(index: Int) {
        if (index < 0 || index >= slots.size) return
        val slot = slots[index]
        executor.execute {
            try {
                // Status covers all channels; the slot's channel is picked from the response
                val url = URL(buildUrl("/status"))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod   = "GET"
                conn.connectTimeout  = CONNECTION_TIMEOUT
                conn.readTimeout     = READ_TIMEOUT

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)

                    // Read from the nested charging.channels array
                    val charging = json.optJSONObject("charging")
                    val chArr    = charging?.optJSONArray("channels")
                    val chObj    = chArr?.let { arr ->
                        (0 until arr.length())
                            .map { arr.getJSONObject(it) }
                            .firstOrNull { it.optInt("channel_index") == slot.channelIndex }
                    }

                    mainHandler.post {
                        if (chObj != null) {
                            slot.battery      = chObj.optInt("battery", -1)
                            slot.isCharging   = chObj.optString("relay", "OFF") == "ON"
                            slot.minThreshold = chObj.optInt("min_threshold", 30)
                            slot.maxThreshold = chObj.optInt("max_threshold", 90)
                            slot.manualOverride = chObj.optBoolean("manual_override", false)
                        }
                        slot.isOnline   = true
                        slot.lastUpdate = System.currentTimeMillis()
                        Log.d(TAG, "Updated ${slot.slotId}[ch${slot.channelIndex}]: battery=${slot.battery}% charging=${slot.isCharging}")
                        onSlotsUpdated?.invoke()
                    }
                } else {
                    markSlotOffline(index)
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to update ${slot.slotId}", e)
                markSlotOffline(index)
            }
        }
    }

    private fun markSlotOffline(index: Int) {
        mainHandler.post {
            if (index in slots.indices) {
                slots[index].isOnline = false
                onSlotsUpdated?.invoke()
            }
        }
    }

    // ── ESP32 control ─────────────────────────────────────────────────

    /**
     * Set min/max charging thresholds for a specific slot channel.
     */
    fun setThresholds(
        index: Int,
        minThreshold: Int,
        maxThreshold: Int,
        callback: ((Boolean) -> Unit)? = null
    ) {
        if (index < 0 || index >= slots.size) { callback?.invoke(false); return }
        val slot = slots[index]
        executor.execute {
            try {
                val conn = openPostConnection(buildUrl("/set-threshold", slot.channelIndex))
                val body = JSONObject().apply {
                    put("min", minThreshold)
                    put("max", maxThreshold)
                }
                writeBody(conn, body)
                val success = conn.responseCode == HttpURLConnection.HTTP_OK
                if (success) {
                    mainHandler.post {
                        slot.minThreshold = minThreshold
                        slot.maxThreshold = maxThreshold
                        saveSlots()
                        onSlotsUpdated?.invoke()
                    }
                    Log.d(TAG, "Thresholds set for ${slot.slotId}: min=$minThreshold max=$maxThreshold")
                }
                conn.disconnect()
                mainHandler.post { callback?.invoke(success) }
            } catch (e: Exception) {
                Log.w(TAG, "setThresholds failed for ${slot.slotId}", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    /** Force relay ON for a specific slot channel (manual override). */
    fun forceRelayOn(index: Int, callback: ((Boolean) -> Unit)? = null) =
        controlRelay(index, true, callback)

    /** Force relay OFF for a specific slot channel (manual override). */
    fun forceRelayOff(index: Int, callback: ((Boolean) -> Unit)? = null) =
        controlRelay(index, false, callback)

    private fun controlRelay(index: Int, turnOn: Boolean, callback: ((Boolean) -> Unit)?) {
        if (index < 0 || index >= slots.size) { callback?.invoke(false); return }
        val slot     = slots[index]
        val endpoint = if (turnOn) "/relay/on" else "/relay/off"
        executor.execute {
            try {
                val conn = openPostConnection(buildUrl(endpoint, slot.channelIndex))
                conn.doOutput = false
                val success = conn.responseCode == HttpURLConnection.HTTP_OK
                if (success) {
                    mainHandler.post {
                        slot.isCharging     = turnOn
                        slot.manualOverride = true
                        onSlotsUpdated?.invoke()
                    }
                    Log.d(TAG, "Relay ${if (turnOn) "ON" else "OFF"} for ${slot.slotId}")
                }
                conn.disconnect()
                mainHandler.post { callback?.invoke(success) }
            } catch (e: Exception) {
                Log.w(TAG, "controlRelay failed for ${slot.slotId}", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    /**
     * Update ESP32 per-channel config (slot ID label and mode).
     */
    fun updateSlotConfig(
        index: Int,
        slotId: String? = null,
        mode: String? = null,
        callback: ((Boolean) -> Unit)? = null
    ) {
        if (index < 0 || index >= slots.size) { callback?.invoke(false); return }
        val slot = slots[index]
        executor.execute {
            try {
                val body = JSONObject()
                if (slotId != null) body.put("slot_id", slotId)
                if (mode   != null) body.put("mode", mode)

                val conn    = openPostConnection(buildUrl("/config", slot.channelIndex))
                writeBody(conn, body)
                val success = conn.responseCode == HttpURLConnection.HTTP_OK
                if (success && slotId != null) {
                    mainHandler.post {
                        slot.slotId = slotId
                        saveSlots()
                        onSlotsUpdated?.invoke()
                    }
                }
                conn.disconnect()
                mainHandler.post { callback?.invoke(success) }
            } catch (e: Exception) {
                Log.w(TAG, "updateSlotConfig failed for ${slot.slotId}", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    // ── Battery forwarding ────────────────────────────────────────────

    /**
     * Post [batteryPercent] to the ESP32 /battery endpoint for a specific slot channel.
     */
    fun sendBatteryNow(index: Int, batteryPercent: Int) {
        if (index < 0 || index >= slots.size) return
        val slot = slots[index]
        executor.execute {
            try {
                val conn = openPostConnection(buildUrl("/battery", slot.channelIndex))
                val body = JSONObject().apply { put("battery", batteryPercent) }
                writeBody(conn, body)
                val code = conn.responseCode
                Log.d(TAG, "sendBatteryNow → ${slot.slotId}[ch${slot.channelIndex}]: HTTP $code")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "sendBatteryNow failed for ${slot.slotId}", e)
            }
        }
    }

    // ── Channel discovery ─────────────────────────────────────────────

    /**
     * Fetch /v2/discover from ESP32 and add any new channels not already in the list.
     * Calls [callback] on the main thread with true on success, false on failure.
     */
    fun discoverChannels(callback: ((Boolean) -> Unit)? = null) {
        executor.execute {
            try {
                val url  = URL(buildUrl("/v2/discover", null))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod  = "GET"
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT

                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "discoverChannels: HTTP ${conn.responseCode}")
                    mainHandler.post { callback?.invoke(false) }
                    conn.disconnect()
                    return@execute
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json     = JSONObject(response)
                val chArr    = json.optJSONArray("channels") ?: JSONArray()

                mainHandler.post {
                    var added = 0
                    for (i in 0 until chArr.length()) {
                        val ch       = chArr.getJSONObject(i)
                        val chIndex  = ch.optInt("channel_index", i)
                        val chSlotId = ch.optString("slot_id", "slot${chIndex + 1}")
                        val exists   = slots.any { it.channelIndex == chIndex }
                        if (!exists) {
                            slots.add(ChargingSlot(
                                slotId       = chSlotId,
                                channelIndex = chIndex
                            ))
                            added++
                        }
                    }
                    if (added > 0) {
                        saveSlots()
                        onSlotsUpdated?.invoke()
                        Log.d(TAG, "discoverChannels: added $added new slot(s)")
                    } else {
                        Log.d(TAG, "discoverChannels: no new slots (all channels already mapped)")
                    }
                    callback?.invoke(true)
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "discoverChannels failed", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private fun openPostConnection(urlString: String): HttpURLConnection {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod   = "POST"
        conn.connectTimeout  = CONNECTION_TIMEOUT
        conn.readTimeout     = READ_TIMEOUT
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput        = true
        return conn
    }

    private fun writeBody(conn: HttpURLConnection, body: JSONObject) {
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
    }

    fun destroy() {
        stopPolling()
        executor.shutdown()
    }
}
