/*
 * Carries each charging-slot operation as one HTTP request to the slot's ipAddress and reports the
 * outcome through a callback, so callers never block. Every method follows the same path: build
 * the URL from the address and an endpoint, open a connection with both timeouts, write a JSON
 * body if there is one, read the response code, disconnect, then post the result to mainHandler.
 * Calls share no state beyond the executor and handler, so they can be issued in any order, but
 * the order their callbacks arrive in depends on the executor.
 */
package com.garbevel

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService

import org.json.JSONObject

/**
 * Wi-Fi transport for charging slots.
 *
 * See IChargingTransport for the full contract. This implementation talks
 * HTTP to the slot's controller on port 8080; timeouts are 3s each, requests
 * run on the given ExecutorService, and all callbacks are posted back to the
 * main thread.
 */
class WiFiChargingTransport(
    private val executor: ExecutorService,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) : IChargingTransport {

    companion object {
        private const val TAG = "WiFiTransport"
        private const val PORT = 8080
        /**
         * Both values are milliseconds and apply separately, so an unresponsive slot can hold an
         * executor thread for roughly their sum before the catch path reports failure.
         */
        private const val CONNECTION_TIMEOUT = 3000
        private const val READ_TIMEOUT = 3000
    }

    override fun getStatus(slot: ChargingSlot, callback: (ChargingStatus?) -> Unit) {
        executor.execute {
            try {
                val url = URL("http://${slot.ipAddress}:$PORT/status")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout = READ_TIMEOUT

                // Reading responseCode sends the request and blocks until the status line arrives;
                // a timeout or refused connection throws into the catch below.
                val responseCode = conn.responseCode
                // Any status other than 200, including other 2xx codes, yields null, exactly as a
                // network failure does, so callers cannot tell the two apart.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "getStatus ${slot.slotId}: HTTP $responseCode")
                    conn.disconnect()
                    mainHandler.post { callback(null) }
                    return@execute
                }

                // A reply that is not a JSON object makes the JSONObject constructor throw, which
                // also ends in a null callback.
                val responseBody = conn.inputStream.bufferedReader().use { it.readText() }

                val json = JSONObject(responseBody)
                // battery, relay on, connected, manual override, min threshold, max threshold, 0
                val status = ChargingStatus(
                    json.optInt("battery", -1),
                    json.optString("relay", "OFF") == "ON",
                    true,
                    json.optBoolean("manual_override", false),
                    json.optInt("min_threshold", 30),
                    json.optInt("max_threshold", 90),
                    0
                )
                Log.d(TAG, "getStatus ${slot.slotId}: bat=${status.battery}% relay=${status.relayOn}")
                conn.disconnect()
                mainHandler.post { callback(status) }
            } catch (e: Exception) {
                Log.e(TAG, "getStatus ${slot.slotId} failed", e)
                mainHandler.post { callback(null) }
            }
        }
    }

    override fun sendBattery(slot: ChargingSlot, batteryPct: Int, callback: ((Boolean) -> Unit)?) {
        executor.execute {
            try {
                val url = URL("http://${slot.ipAddress}:$PORT/battery")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout = READ_TIMEOUT
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                val payload = JSONObject()
                payload.put("battery", batteryPct)

                // The body must be written before responseCode is read, since reading the code
                // completes the request. The use block closes the writer, which flushes the JSON.
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }

                val responseCode = conn.responseCode
                Log.d(TAG, "sendBattery ${slot.slotId}: HTTP $responseCode")
                conn.disconnect()
                // Only status 200 counts as success, so a slot replying 204 reports false. The
                // callback may be null, in which case the result is only logged.
                mainHandler.post { callback?.invoke(responseCode == HttpURLConnection.HTTP_OK) }
            } catch (e: Exception) {
                Log.e(TAG, "sendBattery ${slot.slotId} failed", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    override fun setRelay(slot: ChargingSlot, on: Boolean, callback: ((Boolean) -> Unit)?) {
        // Chooses the endpoint /relay/on or /relay/off; this request carries no body.
        val state = if (on) "on" else "off"
        executor.execute {
            try {
                val url = URL("http://${slot.ipAddress}:$PORT/relay/$state")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout = READ_TIMEOUT

                val responseCode = conn.responseCode
                Log.d(TAG, "setRelay ${slot.slotId} ${if (on) "ON" else "OFF"}: HTTP $responseCode")
                conn.disconnect()
                mainHandler.post { callback?.invoke(responseCode == HttpURLConnection.HTTP_OK) }
            } catch (e: Exception) {
                Log.e(TAG, "setRelay ${slot.slotId} failed", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }

    /**
     * The bounds are sent unchecked, so min=20 and max=80 become {"min":20,"max":80} even if min
     * exceeds max; only the slot's reply decides success.
     */
    override fun setThreshold(slot: ChargingSlot, min: Int, max: Int, callback: ((Boolean) -> Unit)?) {
        executor.execute {
            try {
                val url = URL("http://${slot.ipAddress}:$PORT/set-threshold")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECTION_TIMEOUT
                conn.readTimeout = READ_TIMEOUT
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                val payload = JSONObject()
                payload.put("min", min)
                payload.put("max", max)

                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }

                val responseCode = conn.responseCode
                Log.d(TAG, "setThreshold ${slot.slotId}: HTTP $responseCode (min=$min max=$max)")
                conn.disconnect()
                mainHandler.post { callback?.invoke(responseCode == HttpURLConnection.HTTP_OK) }
            } catch (e: Exception) {
                Log.e(TAG, "setThreshold ${slot.slotId} failed", e)
                mainHandler.post { callback?.invoke(false) }
            }
        }
    }
}
