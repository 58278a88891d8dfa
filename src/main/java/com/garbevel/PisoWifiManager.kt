/*
 * Wraps the system WifiManager and ConnectivityManager to read Wi-Fi state, scan, join a network
 * and read back a saved key, reporting through callbacks rather than return values. connectOpen
 * and connectSecured only pick a path by API level: 29 and up build a network request, while older
 * releases add a saved configuration and switch to it. Each scan call registers its own receiver
 * and drops it on the first broadcast.
 */
package com.garbevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * PisoWifiManager — WiFi read/scan/connect helpers.
 */
object PisoWifiManager {

    fun isEnabled(ctx: Context): Boolean = wm(ctx).isWifiEnabled

    fun setEnabled(ctx: Context, enabled: Boolean) {
        val w = wm(ctx)
        // The toggle changes state only below API 29; from 29 on, the call returns with Wi-Fi left
        // as it was.
        if (Build.VERSION.SDK_INT < 29) {
            @Suppress("DEPRECATION")
            w.isWifiEnabled = enabled
        }
    }

    fun getCurrentSsid(ctx: Context): String? {
        val si = wm(ctx).connectionInfo ?: return null
        val s  = si.ssid ?: return null
        // The platform wraps UTF-8 names in double quotes and reports "<unknown ssid>" when it
        // cannot name the network, so "\"Cafe\"" comes back as Cafe and the placeholder comes back
        // as null.
        return if (s == "<unknown ssid>" || s.isEmpty()) null else s.removeSurrounding("\"")
    }

    /** Starts an active scan; calls back with distinct, non-blank SSIDs sorted by signal, strongest first. */
    fun scan(ctx: Context, onResults: (List<ScanResult>) -> Unit) {
        val w = wm(ctx)
        // With Wi-Fi off, the callback fires at once with an empty list instead of waiting for a
        // broadcast.
        if (!w.isWifiEnabled) { onResults(emptyList()); return }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                // Unregistering first makes the receiver one-shot; the catch absorbs a later
                // delivery that finds it already removed.
                try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
                val results = if (intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) == true
                    || Build.VERSION.SDK_INT < 23) @Suppress("DEPRECATION") w.scanResults
                else w.scanResults
                // Sorting before distinctBy keeps the strongest reading for each SSID. For "Home"
                // heard at -48 and -71 dBm, only the -48 entry survives. Networks with blank names
                // are dropped afterwards.
                onResults(results
                    .sortedByDescending { it.level }
                    .distinctBy { it.SSID }
                    .filter { it.SSID.isNotBlank() })
            }
        }
        ctx.registerReceiver(r, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        @Suppress("DEPRECATION") w.startScan()
    }

    fun connectOpen(ctx: Context, ssid: String, onResult: (ok: Boolean, msg: String) -> Unit) {
        if (Build.VERSION.SDK_INT >= 29) connectViaSpecifier(ctx, ssid, null, onResult)
        else connectLegacy(ctx, ssid, null, onResult)
    }

    fun connectSecured(ctx: Context, ssid: String, password: String,
                       onResult: (ok: Boolean, msg: String) -> Unit) {
        if (Build.VERSION.SDK_INT >= 29) connectViaSpecifier(ctx, ssid, password, onResult)
        else connectLegacy(ctx, ssid, password, onResult)
    }

    @RequiresApi(29)
    private fun connectViaSpecifier(ctx: Context, ssid: String, password: String?,
                                    onResult: (Boolean, String) -> Unit) {
        if (Build.VERSION.SDK_INT < 29) return
        try {
            val spec = WifiNetworkSpecifier.Builder()
                .setSsid(ssid).also { b -> if (!password.isNullOrEmpty()) b.setWpa2Passphrase(password) }.build()
            val req  = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec).build()
            val cm   = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // onUnavailable fires if no matching network is provided within 15,000 ms.
            cm.requestNetwork(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { onResult(true, "Connected to $ssid") }
                override fun onUnavailable() { onResult(false, "Could not connect to $ssid. Check password.") }
            }, 15_000)
        } catch (e: Exception) { onResult(false, "Error: ${e.message}") }
    }

    @Suppress("DEPRECATION")
    private fun connectLegacy(ctx: Context, ssid: String, password: String?,
                              onResult: (Boolean, String) -> Unit) {
        val w    = wm(ctx)
        val conf = WifiConfiguration()
        // WifiConfiguration expects the SSID and key wrapped in literal quotes, so Cafe is stored
        // as "\"Cafe\"".
        conf.SSID = "\"$ssid\""
        if (password.isNullOrEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            conf.preSharedKey = "\"$password\""
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }
        val id = w.addNetwork(conf)
        // addNetwork returns -1 when the configuration is rejected, which ends the call before any
        // disconnect.
        if (id == -1) { onResult(false, "Failed to configure network. Try from system Settings."); return }
        w.disconnect()
        // Passing true asks the system to disable other saved networks so this one is chosen. ok
        // only means the request was accepted, hence the "Connecting" wording.
        val ok = w.enableNetwork(id, true)
        w.reconnect()
        onResult(ok, if (ok) "Connecting to $ssid..." else "Failed to connect.")
    }

    /**
     * Matches substrings of the capabilities string. For example, "[WPA2-PSK-CCMP][ESS]" counts as
     * secured, while "[ESS]" alone does not.
     */
    fun isSecured(r: ScanResult): Boolean =
        r.capabilities?.let { "WPA" in it || "WEP" in it || "PSK" in it || "SAE" in it } ?: false

    /**
     * Thresholds are checked from strongest down, so -55 lands in Good and -70 in Fair.
     */
    fun signalLabel(level: Int): String = when {
        level >= -50 -> "Excellent  ${level}dBm"
        level >= -60 -> "Good  ${level}dBm"
        level >= -70 -> "Fair  ${level}dBm"
        else         -> "Weak  ${level}dBm"
    }

    /** Returns the saved password for a configured SSID, or null if open/unknown. */
    fun getPassword(ctx: Context, ssid: String): String? {
        return try {
            @Suppress("DEPRECATION")
            val configs = wm(ctx).configuredNetworks ?: return null
            // Saved SSIDs carry quotes, so the comparison is made unquoted and the first match
            // wins. Any exception, such as a missing permission, yields null.
            configs.firstOrNull { it.SSID?.removeSurrounding("\"") == ssid }
                ?.preSharedKey?.removeSurrounding("\"")
        } catch (_: Exception) { null }
    }

    private fun wm(ctx: Context): WifiManager =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
