/*
 * Keeps one long-lived BLE GATT link per device address and takes each through connect, service
 * discovery, MTU request and a notification-enable descriptor write before marking it ready.
 * Callers queue work through getOrConnect or writeJson: queued onReady callbacks run once that
 * descriptor write succeeds, and writes go out only on a ready session. STATUS notifications
 * arrive as JSON, are parsed, cached as the last status and passed to registered listeners. An
 * address in the sessions map means the link is still wanted, so drops are retried with backoff
 * only while the entry exists, and disconnect and closeAll remove entries to stop retries. Every
 * caller callback is posted to the main thread.
 */
package com.garbevel

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * BleConnectionPool
 *
 * Maintains one persistent GATT connection per PisoBox device for the lifetime
 * of the app:
 *  - STATUS notifications are subscribed once the link is up
 *  - reconnects use exponential backoff with a double-scheduling guard
 *  - MTU is requested before subscribing to notifications
 *  - a session becomes ready only after the CCCD descriptor write is confirmed
 *
 * Architecture
 * ─────────────
 *  BleSession          — singular GATT state machine per device address
 *  BleConnectionPool   — fan-out by device address; create/retrieve sessions
 *
 * Public API
 * ──────────
 *  getOrConnect(context, address, onReady)   — connect if needed, call onReady when safe
 *  writeJson(context, address, char, json, cb) — write JSON string, connecting first if needed
 *  subscribeStatus(address, callback)        — receive parsed STATUS push events
 *  disconnect(address)                       — intentional disconnect
 *  closeAll()                                — close every session
 *
 * Characteristic UUIDs
 * ────────────────────
 *  STATUS  f3a1bc21  — notifications (device → app)
 *  BATTERY f3a1bc22
 *  RELAY   f3a1bc23
 *  THRESH  f3a1bc24
 */
object BleConnectionPool {

    /**
     * Log tag shared by every message in this pool, so one logcat filter shows the whole
     * connection lifecycle.
     */
    private const val TAG = "BlePool"

    // ── UUIDs ──────────────────────────────────────────────────────────
    val BATTERY_CHAR_UUID  : UUID = UUID.fromString("f3a1bc22-4e7d-11ef-9a62-0242ac120002")
    /**
     * Only changes on this characteristic are parsed as status; notifications for any other UUID
     * are ignored in onCharacteristicChanged.
     */
    val STATUS_CHAR_UUID   : UUID = UUID.fromString("f3a1bc21-4e7d-11ef-9a62-0242ac120002")
    val RELAY_CHAR_UUID    : UUID = UUID.fromString("f3a1bc23-4e7d-11ef-9a62-0242ac120002")
    val THRESHOLD_CHAR_UUID: UUID = UUID.fromString("f3a1bc24-4e7d-11ef-9a62-0242ac120002")
    /**
     * Every characteristic lookup, for both notifications and writes, goes through this one
     * service, so a device without it never becomes ready.
     */
    val SERVICE_UUID       : UUID = UUID.fromString("f3a1bc20-4e7d-11ef-9a62-0242ac120002")
    /**
     * The client configuration descriptor on the STATUS characteristic; onDescriptorWrite reacts
     * only to writes on this UUID.
     */
    private val CCCD_UUID  : UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Requested after service discovery. The negotiated value that comes back is only logged and
     * then starts the notification setup.
     */
    private const val TARGET_MTU = 247

    // Exponential backoff steps (ms)
    private val BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 30_000)

    // ── Internal state ─────────────────────────────────────────────────
    private val mainHandler = Handler(Looper.getMainLooper())

    // Keyed by device address
    private val sessions = ConcurrentHashMap<String, BleSession>()

    // A write-with-response awaiting its onCharacteristicWrite result
    private data class WriteRequest(
        val charUuid: UUID,
        val bytes   : ByteArray,
        val callback: ((Boolean) -> Unit)?
    )

    // Internal per-device session
    private class BleSession(val address: String) {
        // Non-null from connectGatt until a disconnect callback closes and clears it. getOrConnect
        // and the backoff retry connect only while it is null.
        var gatt           : BluetoothGatt? = null
        // Written on the GATT callback thread and read by lastStatus() from any thread, hence
        // volatile.
        @Volatile var lastStatus : ChargingStatus? = null
        // Cleared on every disconnect, so writeJson and getOrConnect queue work again until the
        // next successful descriptor write. Set and read together with onReadyCallbacks under the
        // session's lock.
        @Volatile var isReady = false          // true only after CCCD write confirmed
        // A single slot: a write-with-response fills it while it is empty, and the next
        // onCharacteristicWrite takes its callback whichever characteristic completed.
        var pendingWrite   : WriteRequest? = null
        // Index into BACKOFF_MS. It is reset to 0 when a connection comes up, so a long-lived link
        // that drops starts again at the shortest delay.
        var backoffIndex   = 0
        // True while a delayed retry is posted and not yet run. A second scheduleReconnect in that
        // window returns at once.
        var retryPending   = false          // guard against double-scheduling
        // Lambdas called with each parsed status. A snapshot is taken before posting, so listeners
        // added meanwhile do not affect a delivery already in flight.
        val statusListeners: MutableList<(ChargingStatus) -> Unit> = mutableListOf()
        // Waiting callbacks, drained all at once on a successful descriptor write. They stay
        // queued across failed attempts until some attempt succeeds.
        val onReadyCallbacks: MutableList<() -> Unit>              = mutableListOf()
    }

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Connect to [bleAddress] if not already connected/connecting.
     * Call [onReady] on the main thread once GATT is fully operational
     * (CCCD enabled). If already ready, posts [onReady] right away.
     */
    fun getOrConnect(
        context  : Context,
        bleAddress: String,
        autoConnect: Boolean = true,
        onReady  : (() -> Unit)? = null
    ) {
        // A session is created on first use, and that also registers the address as wanted for
        // reconnect purposes.
        val session = sessions.getOrPut(bleAddress) { BleSession(bleAddress) }

        synchronized(session) {
            // For a ready session the callback is posted rather than called directly, so callers
            // always see it on the main thread after this call returns.
            if (session.isReady) {
                // Already connected & ready — fire callback immediately
                if (onReady != null) mainHandler.post { onReady() }
                // Returning here skips the queue, so a ready session's onReadyCallbacks list stays
                // empty.
                return
            }

            // Queue the callback to fire once ready
            if (onReady != null) session.onReadyCallbacks.add(onReady)
        }

        // If no active GATT, initiate connection
        if (session.gatt == null) {
            // A connection starts only when there is no GATT object. If a backoff retry is already
            // pending, this connects now, and the later retry finds gatt set and does nothing.
            initiateConnect(context, session, autoConnect)
        }
        // If gatt != null but not ready (e.g. still discovering services), wait
    }

    /**
     * Write a JSON string payload to a characteristic.
     * If the session is ready, writes immediately.
     * If not ready, connects and writes once the session is ready.
     */
    fun writeJson(
        context  : Context,
        bleAddress: String,
        charUuid : UUID,
        json     : String,
        callback : ((Boolean) -> Unit)? = null
    ) {
        // A plain lookup that does not create a session; the else branch goes through
        // getOrConnect, which does.
        val session = sessions[bleAddress]
        if (session != null && session.isReady) {
            // The ready case writes right away on the calling thread, while the queued case runs
            // on the main thread after setup.
            writeJsonInternal(bleAddress, charUuid, json, callback)
        } else {
            // Queue and ensure connection
            getOrConnect(context, bleAddress) {
                // writeJsonInternal checks again, because the link may have dropped between the
                // ready callback being posted and running.
                writeJsonInternal(bleAddress, charUuid, json, callback)
            }
        }
    }

    /**
     * Register a callback to receive parsed STATUS notifications from [bleAddress].
     * Fires on the main thread.
     */
    fun subscribeStatus(bleAddress: String, onStatus: (ChargingStatus) -> Unit) {
        // Returns silently when the address has no session, so getOrConnect must run first or the
        // listener is never stored.
        val session = sessions[bleAddress] ?: return
        // Equality on lambdas means the same instance is not added twice, while two separately
        // created lambdas with the same body both are.
        if (!session.statusListeners.contains(onStatus)) {
            session.statusListeners.add(onStatus)
        }
    }

    /**
     * Returns the last received ChargingStatus, or null if none yet.
     */
    fun lastStatus(bleAddress: String): ChargingStatus? = sessions[bleAddress]?.lastStatus

    /**
     * Intentional disconnect — removes session, no auto-reconnect.
     */
    fun disconnect(bleAddress: String) {
        // Removing the entry first makes any later disconnect callback and any pending retry see
        // the address as gone and skip reconnecting.
        val session = sessions.remove(bleAddress) ?: return
        session.gatt?.let {
            // Each call has its own try, so a failing disconnect still lets close release the GATT
            // client.
            try { it.disconnect() } catch (_: Exception) {}
            try { it.close() }      catch (_: Exception) {}
        }
        // The removed session object can still be held by its GATT callback, so it is marked not
        // ready as well.
        session.isReady = false
        Log.d(TAG, "Disconnected $bleAddress (intentional)")
    }

    /**
     * Close every session.
     */
    fun closeAll() {
        // Every link is shut down before the map is cleared.
        sessions.values.forEach { s ->
            s.gatt?.let {
                try { it.disconnect() } catch (_: Exception) {}
                try { it.close() }      catch (_: Exception) {}
            }
        }
        // With the map empty, pending backoff retries and later disconnect callbacks all fail
        // their containsKey check, so nothing reconnects.
        sessions.clear()
        Log.d(TAG, "All BLE sessions closed")
    }

    // ── Internal helpers ────────────────────────────────────────────────

    private fun initiateConnect(context: Context, session: BleSession, autoConnect: Boolean) {
        // Any failure here, including a missing permission or a malformed address, turns into a
        // scheduled retry instead of an exception to the caller.
        try {
            val mgr     = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = mgr.adapter
            // The address must be a valid Bluetooth address string, or this throws and goes to the
            // generic handler below.
            val device  = adapter.getRemoteDevice(session.address)
            Log.d(TAG, "Connecting to ${session.address} autoConnect=$autoConnect")
            // The application context and LE transport are passed, and the callback is bound to
            // this session, so every event below updates this session's fields.
            session.gatt = device.connectGatt(
                context.applicationContext,
                autoConnect,
                makeGattCallback(context, session),
                BluetoothDevice.TRANSPORT_LE
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "connectGatt SecurityException — BLUETOOTH_CONNECT not granted?", e)
            // gatt stays null after a throw, so the scheduled retry will attempt connectGatt
            // again.
            scheduleReconnect(context, session)
        } catch (e: Exception) {
            Log.e(TAG, "connectGatt failed for ${session.address}", e)
            scheduleReconnect(context, session)
        }
    }

    /**
     * Each connection attempt gets a new callback object bound to the same session, so state
     * carries across reconnects through the session alone.
     */
    private fun makeGattCallback(context: Context, session: BleSession) =
        object : BluetoothGattCallback() {

            // GATT callbacks arrive off the main thread, which is why results for callers are
            // posted through mainHandler.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.d(TAG, "${session.address} CONNECTED (status=$status) — discovering services")
                        // Backoff is reset once connected, so the next unexpected drop waits 1000
                        // ms instead of continuing a longer series.
                        session.backoffIndex = 0
                        // This is the first step of the setup chain that ends in the descriptor
                        // write.
                        try { gatt.discoverServices() }
                        catch (e: SecurityException) { Log.e(TAG, "discoverServices denied", e) }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.w(TAG, "${session.address} DISCONNECTED (status=$status)")
                        // Clearing ready and nulling gatt lets getOrConnect and the retry start a
                        // new connectGatt later.
                        session.isReady = false
                        try { gatt.close() } catch (_: Exception) {}
                        session.gatt = null
                        // A write-with-response still in flight gets no result from this link
                        val lost = session.pendingWrite?.callback
                        session.pendingWrite = null
                        if (lost != null) mainHandler.post { lost(false) }
                        // Only auto-reconnect if session is still registered (not intentional disconnect)
                        if (sessions.containsKey(session.address)) {
                            // An address still in the map means the drop was not requested, so a
                            // retry is scheduled.
                            scheduleReconnect(context, session)
                        }
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // Any non-success status ends setup for this attempt: the GATT is closed and
                // cleared, so the backoff retry connects again.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "${session.address} service discovery failed status=$status")
                    try { gatt.close() } catch (_: Exception) {}
                    session.gatt = null
                    scheduleReconnect(context, session)
                    return
                }
                // Request MTU before subscribing to notifications
                Log.d(TAG, "${session.address} services discovered — requesting MTU $TARGET_MTU")
                // Notification setup waits for the MTU result and happens in onMtuChanged, not
                // here.
                try { gatt.requestMtu(TARGET_MTU) }
                catch (e: SecurityException) { Log.e(TAG, "requestMtu denied", e) }
            }

            // Called once the MTU exchange finishes. The chain continues to the descriptor write
            // whatever the status value is.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                Log.d(TAG, "${session.address} MTU negotiated = $mtu")
                // Now subscribe to STATUS notifications
                enableStatusNotify(gatt, session)
            }

            // This callback is the only place a session becomes ready.
            override fun onDescriptorWrite(
                gatt       : BluetoothGatt,
                descriptor : BluetoothGattDescriptor,
                status     : Int
            ) {
                // Descriptor writes other than the notification-config one are ignored.
                if (descriptor.uuid != CCCD_UUID) return
                // On failure the session stays not ready and the queued callbacks remain waiting.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "${session.address} CCCD enabled — session READY")
                    val callbacks: List<() -> Unit>
                    synchronized(session) {
                        session.isReady = true
                        // Fire all ready callbacks
                        callbacks = session.onReadyCallbacks.toList()
                        session.onReadyCallbacks.clear()
                    }
                    // All queued callbacks run in one main-thread message, in the order they were
                    // queued.
                    mainHandler.post { callbacks.forEach { it() } }
                } else {
                    Log.e(TAG, "${session.address} CCCD write failed status=$status")
                }
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                if (characteristic.uuid != STATUS_CHAR_UUID) return
                // The payload is read as a string starting at byte offset 0; a null value drops
                // the notification.
                val raw = characteristic.getStringValue(0) ?: return
                // Malformed JSON returns null here, so that notification is dropped and lastStatus
                // keeps its previous value.
                val status = parseStatusJson(raw, session.address) ?: return
                session.lastStatus = status
                val listeners = session.statusListeners.toList()
                // Listeners are copied before posting, so they receive this status on the main
                // thread even if the list changes later.
                mainHandler.post { listeners.forEach { it(status) } }
            }

            override fun onCharacteristicWrite(
                gatt           : BluetoothGatt,
                characteristic : BluetoothGattCharacteristic,
                status         : Int
            ) {
                // The write outcome comes only from the GATT status code; the value the device
                // stored is not read back.
                val success = (status == BluetoothGatt.GATT_SUCCESS)
                val cb      = session.pendingWrite?.callback
                // The slot is cleared before posting, so a later write-with-response can queue its
                // own callback right away.
                session.pendingWrite = null
                if (!success) Log.w(TAG, "${session.address} write failed status=$status char=${characteristic.uuid}")
                // For no-response writes there is no pending request, cb is null and the posted
                // task does nothing.
                mainHandler.post { cb?.invoke(success) }
            }
        }

    /**
     * Enable STATUS characteristic notifications via CCCD write.
     * Called once the MTU exchange has completed.
     */
    private fun enableStatusNotify(gatt: BluetoothGatt, session: BleSession) {
        // Each missing piece below logs and returns, so the session never becomes ready for this
        // connection and its queued callbacks keep waiting.
        try {
            val service = gatt.getService(SERVICE_UUID)
            if (service == null) {
                // A missing service usually means the device does not expose this service.
                Log.e(TAG, "${session.address} GarbeVel service not found — wrong device?")
                return
            }
            val statusChar = service.getCharacteristic(STATUS_CHAR_UUID)
            if (statusChar == null) {
                Log.e(TAG, "${session.address} STATUS characteristic not found")
                return
            }
            // Register for notifications on the Android side
            gatt.setCharacteristicNotification(statusChar, true)
            // Write 0x01 0x00 to the CCCD to tell the device to send notifications
            val cccd = statusChar.getDescriptor(CCCD_UUID)
            if (cccd == null) {
                Log.e(TAG, "${session.address} CCCD descriptor missing on STATUS char")
                return
            }
            // Setting the value and then calling writeDescriptor is what makes the device start
            // sending STATUS notifications. setCharacteristicNotification above only enables local
            // delivery.
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Readiness is reached in onDescriptorWrite, not here.
            gatt.writeDescriptor(cccd)
            // onDescriptorWrite callback will set isReady = true
        } catch (e: SecurityException) {
            // A missing permission stops setup at this step without scheduling a retry.
            Log.e(TAG, "enableStatusNotify denied", e)
        }
    }

    /**
     * Performs the actual BLE characteristic write.
     * Uses write-without-response when the characteristic supports it, otherwise write-with-response.
     */
    private fun writeJsonInternal(
        bleAddress: String,
        charUuid  : UUID,
        json      : String,
        callback  : ((Boolean) -> Unit)?
    ) {
        // The session is looked up again instead of being passed in, because it may have been
        // removed or reconnected since the write was queued.
        val session = sessions[bleAddress]
        val gatt    = session?.gatt ?: run {
            Log.w(TAG, "writeJson: session not ready for $bleAddress")
            // Every failure path reports false on the main thread instead of throwing, so callers
            // always get exactly one result.
            mainHandler.post { callback?.invoke(false) }
            return
        }
        if (!session.isReady) {
            Log.w(TAG, "writeJson: session not ready for $bleAddress")
            mainHandler.post { callback?.invoke(false) }
            return
        }
        try {
            val service = gatt.getService(SERVICE_UUID)
            val char    = service?.getCharacteristic(charUuid)
            // A missing service and a missing characteristic both end up here through the safe
            // call above.
            if (char == null) {
                Log.e(TAG, "writeJson: char $charUuid not found")
                mainHandler.post { callback?.invoke(false) }
                return
            }
            // The JSON is sent as raw UTF-8 bytes with no framing or length check against the
            // negotiated MTU.
            val bytes = json.toByteArray(Charsets.UTF_8)
            char.value = bytes
            // Prefer write-without-response when the characteristic supports it
            val writeType = if ((char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            char.writeType = writeType

            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                // No-response — success as soon as the stack takes it
                val sent = gatt.writeCharacteristic(char)
                // Success here means the write was handed to the stack; the device gives no
                // confirmation. A busy stack refuses it, and that reports false.
                mainHandler.post { callback?.invoke(sent) }
            } else {
                // The slot holds one write: while one awaits its result, this one is refused.
                if (session.pendingWrite != null) {
                    Log.w(TAG, "writeJson: a write is still in flight for $bleAddress")
                    mainHandler.post { callback?.invoke(false) }
                    return
                }
                // The request is stored before writing, so onCharacteristicWrite can find the
                // callback when the result arrives.
                session.pendingWrite = WriteRequest(charUuid, bytes, callback)
                if (!gatt.writeCharacteristic(char)) {
                    session.pendingWrite = null
                    Log.w(TAG, "writeJson: write refused for $bleAddress")
                    mainHandler.post { callback?.invoke(false) }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "writeJson SecurityException", e)
            mainHandler.post { callback?.invoke(false) }
        }
    }

    /**
     * Schedule reconnection with exponential backoff.
     * Guards against double-scheduling via [session.retryPending].
     */
    private fun scheduleReconnect(context: Context, session: BleSession) {
        // Stops a second retry from being queued while one is already posted.
        if (session.retryPending) return
        // Intentional disconnects have removed the entry, so no retry is scheduled for them.
        if (!sessions.containsKey(session.address)) return  // intentional disconnect — don't retry

        // The delay comes from the current index, which is then advanced and held at the last
        // slot. From a fresh session, retries wait 1000, 2000, 4000, 8000 ms, then 30000 ms for
        // every later attempt.
        val delayMs = BACKOFF_MS[session.backoffIndex.coerceAtMost(BACKOFF_MS.size - 1)]
        session.backoffIndex = (session.backoffIndex + 1).coerceAtMost(BACKOFF_MS.size - 1)
        session.retryPending = true

        // The logged attempt number is the index after advancing, so the first retry logs attempt
        // 1 with 1000 ms.
        Log.d(TAG, "${session.address} reconnect in ${delayMs}ms (attempt ${session.backoffIndex})")

        mainHandler.postDelayed({
            // The flag is cleared before checking, so a failure inside initiateConnect can
            // schedule the next step.
            session.retryPending = false
            // Skips the retry if the link was released meanwhile (even if a new session took its
            // address) or a connection already exists, for example one started by getOrConnect.
            if (sessions[session.address] === session && session.gatt == null) {
                initiateConnect(context, session, autoConnect = true)
            }
        }, delayMs)
    }

    /**
     * Parse JSON status payload, reading the keys
     * "battery", "relay", "manual_override", "min_threshold" and "max_threshold".
     */
    private fun parseStatusJson(raw: String, address: String): ChargingStatus? {
        // Missing keys take defaults; only unparsable JSON or type errors return null.
        return try {
            // Example: {"battery":55,"relay":"on"} gives battery 55 and relayOn false, because the
            // check is a case-sensitive match on "ON"; manual override is false and thresholds are
            // 30 and 90.
            val o = JSONObject(raw)
            // isOnline is always true and the last argument is always 0 for statuses built from
            // notifications; an absent battery key shows as -1.
            ChargingStatus(
                battery        = o.optInt("battery", -1),
                relayOn        = o.optString("relay", "OFF") == "ON",
                isOnline       = true,
                manualOverride = o.optBoolean("manual_override", false),
                minThreshold   = o.optInt("min_threshold", 30),
                maxThreshold   = o.optInt("max_threshold", 90),
                0
            )
        } catch (e: Exception) {
            // The raw payload is logged with the error so malformed device output can be seen.
            Log.e(TAG, "parseStatusJson failed for $address: $raw", e)
            null
        }
    }
}
