package com.garbevel

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fallback unlock paths for when the normal admin PIN flow is unavailable.
 *
 *   1. **Master recovery PIN** — 8-digit PIN generated once, separate from
 *      the daily admin PIN.
 *
 *   2. **HTTP recovery token** — validated by [isValidHttpToken].
 *
 *   3. **ADB broadcast** — `adb shell am broadcast -a
 *      com.garbevel.EMERGENCY_UNLOCK --es secret <secret>
 *      --es action unlock`, validated by [isValidAdbSecret].
 *
 * Recovery actions: [resetAdminPin], [activateAdminUnlock] and
 * [nuclearReset]. Each one is recorded in the recovery event log.
 */
object EmergencyUnlock {

    private const val TAG = "EmergencyUnlock"

    // ---------------- public API -----------------------------------------

    /** Ensure all recovery secrets are present. Idempotent. */
    fun ensureSecretsInitialized(ctx: Context) {
        try {
            if (AppState.getMasterRecoveryPin(ctx).isEmpty()) {
                AppState.setMasterRecoveryPin(ctx, generateMasterPin())
            }
            if (AppState.getEmergencyHttpToken(ctx).isEmpty()) {
                AppState.setEmergencyHttpToken(ctx, generateToken(24))
            }
            if (AppState.getEmergencyAdbSecret(ctx).isEmpty()) {
                AppState.setEmergencyAdbSecret(ctx, generateToken(16))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "ensureSecretsInitialized failed", t)
        }
    }

    /** Check an entered PIN against the master recovery PIN. */
    fun isMasterPin(ctx: Context, enteredPin: String): Boolean {
        val master = AppState.getMasterRecoveryPin(ctx)
        if (master.isEmpty()) return false
        return enteredPin == master
    }

    /** Validate an HTTP token with a constant-time comparison. */
    fun isValidHttpToken(ctx: Context, token: String?): Boolean {
        if (token.isNullOrEmpty()) return false
        val expected = AppState.getEmergencyHttpToken(ctx)
        if (expected.isEmpty() || token.length != expected.length) return false
        var diff = 0
        for (i in expected.indices) diff = diff or (expected[i].code xor token[i].code)
        return diff == 0
    }

    fun isValidAdbSecret(ctx: Context, secret: String?): Boolean {
        if (secret.isNullOrEmpty()) return false
        val expected = AppState.getEmergencyAdbSecret(ctx)
        if (expected.isEmpty() || secret.length != expected.length) return false
        var diff = 0
        for (i in expected.indices) diff = diff or (expected[i].code xor secret[i].code)
        return diff == 0
    }

    /** Reset the admin PIN to the default. */
    fun resetAdminPin(ctx: Context): Boolean {
        return try {
            AppState.setAdminPin(ctx, "1234")
            Log.i(TAG, "Admin PIN reset to default")
            logRecoveryEvent(ctx, "PIN_RESET")
            true
        } catch (t: Throwable) { Log.e(TAG, "resetAdminPin failed", t); false }
    }

    fun activateAdminUnlock(ctx: Context): Boolean {
        return try {
            val ok = KioskLockdown.enableAdminMode(ctx)
            // Also re-enable the status bar.
            try {
                val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val admin = ComponentName(ctx, PisoDeviceAdminReceiver::class.java)
                if (dpm.isDeviceOwnerApp(ctx.packageName)) dpm.setStatusBarDisabled(admin, false)
            } catch (_: Throwable) {}
            logRecoveryEvent(ctx, "ADMIN_UNLOCK")
            ok
        } catch (t: Throwable) {
            Log.e(TAG, "activateAdminUnlock failed", t); false
        }
    }

    /**
     * Nuclear reset — releases kiosk lockdown, resets the admin PIN,
     * turns off scheduled reboot and drops the Device Owner role.
     */
    fun nuclearReset(ctx: Context): Boolean {
        return try {
            Log.w(TAG, "NUCLEAR RESET initiated")
            logRecoveryEvent(ctx, "NUCLEAR_RESET")

            var ok = true
            // 1. Release kiosk lockdown
            try { KioskLockdown.release(ctx) } catch (t: Throwable) { Log.e(TAG, "release failed", t); ok = false }
            // 2. PIN
            try { AppState.setAdminPin(ctx, "1234") } catch (_: Throwable) {}
            // 3. Scheduled reboot OFF
            try {
                AppState.setAutoRebootEnabled(ctx, false)
                AutoReboot.cancel(ctx)
            } catch (_: Throwable) {}
            // 4. Strip Device Owner role
            try { KioskLockdown.clearDeviceOwner(ctx) } catch (t: Throwable) { Log.e(TAG, "clearDeviceOwner failed", t); ok = false }

            ok
        } catch (t: Throwable) {
            Log.e(TAG, "nuclearReset failed", t); false
        }
    }

    // ---------------- generators -----------------------------------------

    private fun generateMasterPin(): String {
        // 8 distinct digits, the first never 0.
        val rng = SecureRandom()
        val sb = StringBuilder()
        val used = mutableSetOf<Int>()
        while (sb.length < 8) {
            val d = if (sb.isEmpty()) 1 + rng.nextInt(9) else rng.nextInt(10)
            // Skip digits already used
            if (sb.length < 8 && d in used) continue
            sb.append(d); used.add(d)
            if (used.size == 10 && sb.length < 8) used.clear()
        }
        return sb.toString()
    }

    private fun generateToken(bytes: Int): String {
        val rng = SecureRandom()
        val buf = ByteArray(bytes)
        rng.nextBytes(buf)
        val sb = StringBuilder()
        for (b in buf) sb.append("%02x".format(b.toInt() and 0xff))
        return sb.toString()
    }

    private fun logRecoveryEvent(ctx: Context, event: String) {
        try {
            val old = AppState.getRecoveryEventLog(ctx)
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val line = "$ts $event"
            val combined = if (old.isBlank()) line else "$line\n$old"
            // Keep the 20 newest entries.
            val trimmed = combined.lines().take(20).joinToString("\n")
            AppState.setRecoveryEventLog(ctx, trimmed)
        } catch (_: Throwable) {}
    }

    // ---------------- constants ------------------------------------------

    /** Broadcast action for ADB-triggered unlock. */
    const val ACTION_EMERGENCY_UNLOCK = "com.garbevel.EMERGENCY_UNLOCK"
    /** Intent extra key for the secret. */
    const val EXTRA_SECRET = "secret"
}
