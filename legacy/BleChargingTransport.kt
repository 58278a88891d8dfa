/*
 * Implements the charging-slot transport over BLE by passing all connection and write work to
 * BleConnectionPool. Status reads return the pool's cached status for the slot's address when one
 * exists. Otherwise they start an auto-connecting connection and report whatever the cache holds
 * once it completes. Each command checks the slot's address first, builds a small JSON object and
 * writes it to the characteristic for that command.
 */
package com.garbevel

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * BLE transport for charging slots.
 *
 * Uses [BleConnectionPool] for connections and JSON writes to the
 * slot's characteristics.
 */
class BleChargingTransport(private val context: Context) : IChargingTransport {

    companion object {
        private const val TAG = "BleTransport"
    }

    override fun getStatus(slot: ChargingSlot, callback: (ChargingStatus?) -> Unit) {
        // A cached value answers at once, with no connection attempt.
        val cached = BleConnectionPool.lastStatus(slot.bleAddress)
        if (cached != null) {
            callback(cached)
            return
        }
        // No cached data — trigger a connection to populate the cache
        BleConnectionPool.getOrConnect(context, slot.bleAddress, autoConnect = true) {
            // Reads the cache again after connecting, so the callback can still receive null if no
            // status arrived.
            callback(BleConnectionPool.lastStatus(slot.bleAddress))
        }
    }

    override fun sendBattery(slot: ChargingSlot, batteryPct: Int, callback: ((Boolean) -> Unit)?) {
        if (!slot.isValidBleAddress()) {
            Log.w(TAG, "sendBattery: invalid address '${slot.bleAddress}'")
            // An invalid address fails right away without touching the pool; with a null callback
            // the result is simply dropped.
            callback?.invoke(false); return
        }
        // For example, batteryPct 80 is sent as {"battery":80}.
        val json = JSONObject().apply { put("battery", batteryPct) }.toString()
        BleConnectionPool.writeJson(
            context, slot.bleAddress,
            BleConnectionPool.BATTERY_CHAR_UUID, json, callback
        )
    }

    override fun setRelay(slot: ChargingSlot, on: Boolean, callback: ((Boolean) -> Unit)?) {
        if (!slot.isValidBleAddress()) {
            Log.w(TAG, "setRelay: invalid address '${slot.bleAddress}'")
            callback?.invoke(false); return
        }
        val json = JSONObject().apply {
            // The relay state goes as the string "ON" or "OFF", not as a JSON boolean.
            put("relay", if (on) "ON" else "OFF")
        }.toString()
        BleConnectionPool.writeJson(
            context, slot.bleAddress,
            BleConnectionPool.RELAY_CHAR_UUID, json, callback
        )
    }

    override fun setThreshold(slot: ChargingSlot, min: Int, max: Int, callback: ((Boolean) -> Unit)?) {
        if (!slot.isValidBleAddress()) {
            Log.w(TAG, "setThreshold: invalid address '${slot.bleAddress}'")
            callback?.invoke(false); return
        }
        // For example, min 20 and max 80 give {"min":20,"max":80}; the order of min and max is not
        // checked here.
        val json = JSONObject().apply {
            put("min", min)
            put("max", max)
        }.toString()
        BleConnectionPool.writeJson(
            context, slot.bleAddress,
            BleConnectionPool.THRESHOLD_CHAR_UUID, json, callback
        )
    }
}
