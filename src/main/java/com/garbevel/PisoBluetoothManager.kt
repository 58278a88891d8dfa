/*
 * One scan runs at a time, held in object-wide fields: a non-null scanDone marks a running scan,
 * and stopScan clears it first, so the timeout, the discovery-finished broadcast and explicit
 * calls together run a scan's onDone once. The scan receiver and the bond receiver live on
 * appContext, which only scan() sets, so connect() works only after a scan has been started. A
 * SecurityException from a Bluetooth call is caught where it happens and becomes false, a skipped
 * step or a failure callback.
 */
package com.garbevel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Classic Bluetooth scan and pairing for the admin Bluetooth overlay.
 *
 * scan() reports the paired devices first, then runs discovery for at most SCAN_MS and reports
 * each device found (repeats are dropped by the overlay's list). connect() bonds the device when
 * it is not bonded yet and reports the outcome once the bond state settles.
 */
object PisoBluetoothManager {

    private const val TAG = "PisoBluetooth"
    /**
     * Upper bound on a discovery run; the timeout posted in scan() ends the scan after 12 s even
     * if ACTION_DISCOVERY_FINISHED never arrives.
     */
    private const val SCAN_MS = 12_000L

    /**
     * Main-looper handler, so the scan timeout runs stopScan on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Application context of the last scan; connect() registers its bond receiver on it.
    private var appContext: Context? = null

    /**
     * The next three fields are set together in scan() and cleared together in stopScan();
     * scanDone doubles as the running flag.
     */
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    private var scanDone: (() -> Unit)? = null

    /**
     * Null when the system offers no BluetoothManager or the manager has no adapter.
     */
    private fun adapter(ctx: Context): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Without Bluetooth permission, reading isEnabled can throw; that case counts as disabled.
     */
    fun isEnabled(ctx: Context): Boolean = try {
        adapter(ctx)?.isEnabled == true
    } catch (e: SecurityException) { false }

    /** Paired devices first, then discovery until it finishes or SCAN_MS passes; onDone runs once. */
    fun scan(ctx: Context, onDevice: (BtDeviceInfo) -> Unit, onDone: () -> Unit) {
        // A scan already running is ended first, which runs its onDone before this scan starts.
        stopScan()
        val app = ctx.applicationContext
        appContext = app
        val adapter = adapter(app)
        // No adapter or Bluetooth off: onDone runs at once and no scan state is set, so a later
        // stopScan does nothing.
        if (adapter == null || !isEnabled(app)) { onDone(); return }
        try {
            for (d in adapter.bondedDevices ?: emptySet()) {
                onDevice(BtDeviceInfo(nameOf(d), d.address, true, d))
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "bondedDevices refused: ${e.message}")
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // Broadcasts without a device extra are ignored.
                        val d = deviceExtra(intent) ?: return
                        // The name carried by the broadcast wins; otherwise nameOf falls back to
                        // the device name, then its address.
                        val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: nameOf(d)
                        val paired = try { d.bondState == BluetoothDevice.BOND_BONDED } catch (_: SecurityException) { false }
                        onDevice(BtDeviceInfo(name, d.address, paired, d))
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> stopScan()
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // The receiver is registered before discovery starts, so no ACTION_FOUND is missed.
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        scanReceiver = receiver
        scanDone = onDone
        val timeout = Runnable { stopScan() }
        scanTimeout = timeout
        handler.postDelayed(timeout, SCAN_MS)

        val started = try {
            // A discovery already in progress is cancelled so that startDiscovery begins a fresh
            // run.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            Log.w(TAG, "startDiscovery refused: ${e.message}")
            false
        }
        // Discovery did not start: the scan is torn down at once and onDone runs, after the paired
        // devices were already reported.
        if (!started) stopScan()
    }

    /** Ends a running scan: cancels discovery, drops the receiver and reports done. */
    fun stopScan() {
        // Returns at once when no scan is running, so a late timeout or a repeated finish does
        // nothing.
        val done = scanDone ?: return
        scanDone = null
        // Removing the pending timeout keeps it from ending a later scan.
        scanTimeout?.let { handler.removeCallbacks(it) }
        scanTimeout = null
        val app = appContext
        scanReceiver?.let { r -> try { app?.unregisterReceiver(r) } catch (_: Exception) {} }
        scanReceiver = null
        try { app?.let { adapter(it)?.cancelDiscovery() } } catch (_: SecurityException) {}
        // onDone runs last, after all state is cleared, so it may start a new scan.
        done()
    }

    /** Bonds [device] if needed; cb(ok, message) once it is bonded or the bond fails. */
    fun connect(device: BluetoothDevice, cb: (Boolean, String) -> Unit) {
        // appContext stays null until the first scan() call.
        val app = appContext ?: run { cb(false, "❌ Bluetooth not ready — scan first"); return }
        val name = nameOf(device)
        var registered: BroadcastReceiver? = null
        try {
            // Discovery slows pairing down; the scan ends here.
            stopScan()
            // An already bonded device succeeds at once, with no broadcast to wait for.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                cb(true, "✅ Connected: $name")
                return
            }
            // Bond broadcasts arrive for every device, so only this address counts; BOND_BONDING
            // is ignored while waiting for a final state.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                    if (deviceExtra(intent)?.address != device.address) return
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                        BluetoothDevice.BOND_BONDED -> {
                            // The receiver unregisters itself before reporting, so cb runs once
                            // per outcome.
                            try { app.unregisterReceiver(this) } catch (_: Exception) {}
                            cb(true, "✅ Paired: $name")
                        }
                        BluetoothDevice.BOND_NONE -> {
                            try { app.unregisterReceiver(this) } catch (_: Exception) {}
                            cb(false, "❌ Pairing failed: $name")
                        }
                    }
                }
            }
            ContextCompat.registerReceiver(app, receiver,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
            // Kept so the catch block can unregister the receiver if createBond throws.
            registered = receiver
            // Pairing did not start, so no bond broadcast will follow; the receiver is dropped and
            // failure reported.
            if (!device.createBond()) {
                try { app.unregisterReceiver(receiver) } catch (_: Exception) {}
                cb(false, "❌ Could not start pairing: $name")
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "connect refused: ${e.message}")
            registered?.let { r -> try { app.unregisterReceiver(r) } catch (_: Exception) {} }
            cb(false, "❌ Bluetooth permission denied")
        }
    }

    /**
     * A null name or a refused read falls back to the address.
     */
    private fun nameOf(d: BluetoothDevice): String =
        try { d.name } catch (_: SecurityException) { null } ?: d.address

    /**
     * API 33 and above use the typed getParcelableExtra; older versions use the deprecated untyped
     * one.
     */
    private fun deviceExtra(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
}
