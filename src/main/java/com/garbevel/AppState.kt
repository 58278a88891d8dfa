package com.garbevel

import android.content.Context
import android.content.SharedPreferences

/**
 * AppState: Singleton for managing global app state
 * Stores timer state in memory and coin rates and kiosk settings in SharedPreferences
 */
object AppState {
    // ── Server config ──────────────────────────────────────────────────────
    private const val KEY_LICENSE_SERVER  = "license_server_url"
    private const val KEY_ESP32_BASE     = "esp32_base_url"
    private const val KEY_TABLET_ID      = "tablet_id"
    private const val DEFAULT_LICENSE_SERVER  = ""
    private const val DEFAULT_ESP32_BASE = "http://192.168.0.65:8080"

    fun getLicenseServer(ctx: Context): String =
        prefs(ctx).getString(KEY_LICENSE_SERVER, DEFAULT_LICENSE_SERVER) ?: DEFAULT_LICENSE_SERVER
    fun setLicenseServer(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_LICENSE_SERVER, url.trim().trimEnd()).apply()
    }

    fun getEsp32Base(ctx: Context): String =
        prefs(ctx).getString(KEY_ESP32_BASE, DEFAULT_ESP32_BASE) ?: DEFAULT_ESP32_BASE
    fun setEsp32Base(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_ESP32_BASE, url.trim().trimEnd()).apply()
    }
    /** Convenience: just the host part of the ESP32 URL */
    fun getEsp32Host(ctx: Context): String =
        try { java.net.URI(getEsp32Base(ctx)).host ?: "" } catch (_: Exception) { "" }
    /** Convenience: just the port of the ESP32 URL */
    fun getEsp32Port(ctx: Context): Int =
        try { java.net.URI(getEsp32Base(ctx)).port.takeIf { it > 0 } ?: 8080 } catch (_: Exception) { 8080 }

    fun getTabletId(ctx: Context): String =
        prefs(ctx).getString(KEY_TABLET_ID, "tablet_1") ?: "tablet_1"
    fun setTabletId(ctx: Context, id: String) {
        prefs(ctx).edit().putString(KEY_TABLET_ID, id.trim()).apply()
    }

    // ── Admin PIN ──────────────────────────────────────────────────────────
    private const val KEY_PIN            = "admin_pin"

    fun getAdminPin(ctx: Context): String =
        prefs(ctx).getString(KEY_PIN, "1234") ?: "1234"
    fun setAdminPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(KEY_PIN, pin).apply()
    }

    // ── Auto-reboot ────────────────────────────────────────────────────────
    private const val KEY_AUTOREBOOT_ENABLED = "autoreboot_enabled"
    private const val KEY_AUTOREBOOT_HOUR    = "autoreboot_hour"
    private const val KEY_AUTOREBOOT_MINUTE  = "autoreboot_minute"

    fun isAutoRebootEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTOREBOOT_ENABLED, false)
    fun setAutoRebootEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTOREBOOT_ENABLED, on).apply()
    }
    fun getAutoRebootHour(ctx: Context): Int =
        prefs(ctx).getInt(KEY_AUTOREBOOT_HOUR, 3)
    fun setAutoRebootHour(ctx: Context, h: Int) {
        prefs(ctx).edit().putInt(KEY_AUTOREBOOT_HOUR, h.coerceIn(0, 23)).apply()
    }
    fun getAutoRebootMinute(ctx: Context): Int =
        prefs(ctx).getInt(KEY_AUTOREBOOT_MINUTE, 0)
    fun setAutoRebootMinute(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt(KEY_AUTOREBOOT_MINUTE, m.coerceIn(0, 59)).apply()
    }

    // ── Launcher icon settings ─────────────────────────────────────────────
    private const val KEY_ICON_SIZE      = "icon_size_slider"

    fun getIconSize(ctx: Context): Int            = prefs(ctx).getInt(KEY_ICON_SIZE, 50)
    fun setIconSize(ctx: Context, v: Int)         = prefs(ctx).edit().putInt(KEY_ICON_SIZE, v.coerceIn(0,100)).apply()
    fun getIconSizeDp(ctx: Context): Int          = 48 + (getIconSize(ctx) * 72) / 100
    fun getIconGridColumns(ctx: Context): Int     { val v = getIconSize(ctx); return when { v < 40 -> 5; v <= 70 -> 4; else -> 3 } }

    // ── Master recovery PIN ────────────────────────────────────────────────
    private const val KEY_MASTER_PIN     = "master_recovery_pin"
    fun getMasterRecoveryPin(ctx: Context): String = prefs(ctx).getString(KEY_MASTER_PIN, "") ?: ""
    fun setMasterRecoveryPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(KEY_MASTER_PIN, pin).apply()
    }

    // ── Emergency HTTP recovery ────────────────────────────────────────────
    private const val KEY_EMERGENCY_HTTP = "emergency_http_token"
    fun getEmergencyHttpToken(ctx: Context): String = prefs(ctx).getString(KEY_EMERGENCY_HTTP, "") ?: ""
    fun setEmergencyHttpToken(ctx: Context, t: String) {
        prefs(ctx).edit().putString(KEY_EMERGENCY_HTTP, t).apply()
    }

    private const val KEY_EMERGENCY_ADB = "emergency_adb_secret"
    fun getEmergencyAdbSecret(ctx: Context): String = prefs(ctx).getString(KEY_EMERGENCY_ADB, "") ?: ""
    fun setEmergencyAdbSecret(ctx: Context, s: String) {
        prefs(ctx).edit().putString(KEY_EMERGENCY_ADB, s).apply()
    }

    // ── Recovery event log ─────────────────────────────────────────────────
    private const val KEY_RECOVERY_LOG   = "recovery_event_log"
    fun getRecoveryEventLog(ctx: Context): String   = prefs(ctx).getString(KEY_RECOVERY_LOG, "") ?: ""
    fun setRecoveryEventLog(ctx: Context, s: String) = prefs(ctx).edit().putString(KEY_RECOVERY_LOG, s).apply()

    // ── Timer State ────────────────────────────────────────────────────────
    var secondsLeft: Int   = 0
    var timerRunning       = false
    var isFreeMode: Boolean = false

    // ── Coin Rate Settings (stored in SharedPreferences) ────────────────────
    private const val KEY_RATE_1  = "rate_1"
    private const val KEY_RATE_5  = "rate_5"
    private const val KEY_RATE_10 = "rate_10"
    private const val KEY_RATE_20 = "rate_20"

    // Default rates in seconds
    private const val DEFAULT_RATE_1  = 360     // 6 minutes
    private const val DEFAULT_RATE_5  = 1800    // 30 minutes
    private const val DEFAULT_RATE_10 = 3600    // 60 minutes
    private const val DEFAULT_RATE_20 = 7200    // 120 minutes

    /**
     * Get current rate for 1 peso (in seconds)
     */
    fun getRate1(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_RATE_1, DEFAULT_RATE_1)
    }

    /**
     * Get current rate for 5 peso (in seconds)
     */
    fun getRate5(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_RATE_5, DEFAULT_RATE_5)
    }

    /**
     * Get current rate for 10 peso (in seconds)
     */
    fun getRate10(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_RATE_10, DEFAULT_RATE_10)
    }

    /**
     * Get current rate for 20 peso (in seconds)
     */
    fun getRate20(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_RATE_20, DEFAULT_RATE_20)
    }

    /**
     * Set rate for 1 peso (in seconds)
     */
    fun setRate1(ctx: Context, secs: Int) {
        prefs(ctx).edit().putInt(KEY_RATE_1, secs).apply()
    }

    /**
     * Set rate for 5 peso (in seconds)
     */
    fun setRate5(ctx: Context, secs: Int) {
        prefs(ctx).edit().putInt(KEY_RATE_5, secs).apply()
    }

    /**
     * Set rate for 10 peso (in seconds)
     */
    fun setRate10(ctx: Context, secs: Int) {
        prefs(ctx).edit().putInt(KEY_RATE_10, secs).apply()
    }

    /**
     * Set rate for 20 peso (in seconds)
     */
    fun setRate20(ctx: Context, secs: Int) {
        prefs(ctx).edit().putInt(KEY_RATE_20, secs).apply()
    }

    // ── Lock screen background ──────────────────────────────────────────────
    private const val KEY_LOCK_BG = "lock_bg_uri"

    /** URI string for a user-chosen lock screen background image, or null if none is set. */
    fun getLockBgUri(ctx: Context): String? = prefs(ctx).getString(KEY_LOCK_BG, null)
    fun setLockBgUri(ctx: Context, uri: String) =
        prefs(ctx).edit().putString(KEY_LOCK_BG, uri).apply()
    fun clearLockBgUri(ctx: Context) =
        prefs(ctx).edit().remove(KEY_LOCK_BG).apply()

    /**
     * Calculate seconds for given peso (with denomination breakdown)
     * Example: 25 peso = 1×20 + 1×5 = 1×7200 + 1×1800 seconds
     */
    fun getSecondsForCoin(ctx: Context, pesoAmount: Int): Int {
        return when {
            pesoAmount >= 20 -> (pesoAmount / 20) * getRate20(ctx) + getSecondsForCoin(ctx, pesoAmount % 20)
            pesoAmount >= 10 -> (pesoAmount / 10) * getRate10(ctx) + getSecondsForCoin(ctx, pesoAmount % 10)
            pesoAmount >= 5  -> (pesoAmount / 5)  * getRate5(ctx)  + getSecondsForCoin(ctx, pesoAmount % 5)
            else             -> pesoAmount * getRate1(ctx)
        }
    }

    // ── Hidden Apps ────────────────────────────────────────────────────────
    private const val KEY_HIDDEN         = "hidden_apps"

    /**
     * Get set of package names that are hidden from launcher
     */
    fun getHiddenApps(ctx: Context): Set<String> {
        return prefs(ctx).getStringSet(KEY_HIDDEN, emptySet()) ?: emptySet()
    }

    /**
     * Set hidden apps list
     */
    fun setHiddenApps(ctx: Context, pkgs: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_HIDDEN, pkgs).apply()
    }

    /**
     * Add app to hidden list
     */
    fun hideApp(ctx: Context, pkg: String) {
        val current = getHiddenApps(ctx).toMutableSet()
        current.add(pkg)
        setHiddenApps(ctx, current)
    }

    /**
     * Remove app from hidden list
     */
    fun unhideApp(ctx: Context, pkg: String) {
        val current = getHiddenApps(ctx).toMutableSet()
        current.remove(pkg)
        setHiddenApps(ctx, current)
    }

    /**
     * Check if app is hidden
     */
    fun isHidden(ctx: Context, pkg: String): Boolean {
        return getHiddenApps(ctx).contains(pkg)
    }

    // ── Locked Apps ────────────────────────────────────────────────────────
    private const val KEY_LOCKED         = "locked_apps"

    // Settings is locked by default until a locked list has been saved.
    private val DEFAULT_LOCKED = setOf("com.android.settings")

    /**
     * Get set of package names that are locked
     */
    fun getLockedApps(ctx: Context): Set<String> {
        val saved = prefs(ctx).getStringSet(KEY_LOCKED, null)
        return saved ?: DEFAULT_LOCKED
    }

    /**
     * Set locked apps list
     */
    fun setLockedApps(ctx: Context, pkgs: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_LOCKED, pkgs).apply()
    }

    /**
     * Add app to locked list
     */
    fun lockApp(ctx: Context, pkg: String) {
        val current = getLockedApps(ctx).toMutableSet()
        current.add(pkg)
        setLockedApps(ctx, current)
    }

    /**
     * Remove app from locked list
     */
    fun unlockApp(ctx: Context, pkg: String) {
        val current = getLockedApps(ctx).toMutableSet()
        current.remove(pkg)
        setLockedApps(ctx, current)
    }

    /**
     * Check if app is locked
     */
    fun isLocked(ctx: Context, pkg: String): Boolean {
        return getLockedApps(ctx).contains(pkg)
    }

    // ── Helper: Get SharedPreferences ──────────────────────────────────────
    private const val PREFS = "garbevel_prefs"
    private const val KEY_BUBBLE_VISIBLE = "bubble_visible"
    private const val KEY_LOCK_TASK      = "lock_task_enabled"
    private const val KEY_CHECKPOINT_ENABLED      = "checkpoint_enabled"
    private const val KEY_CHECKPOINT_DELAY_SECS   = "checkpoint_delay_secs"
    private const val KEY_CHECKPOINT_KILL_APPS    = "checkpoint_kill_apps"
    private const val KEY_CHECKPOINT_CLEAR_CACHE  = "checkpoint_clear_cache"
    private const val KEY_CHECKPOINT_CLEAR_DATA   = "checkpoint_clear_data"
    private const val KEY_CHECKPOINT_CACHE_PKGS   = "checkpoint_cache_pkgs"
    private const val KEY_CHECKPOINT_WIPE_PKGS    = "checkpoint_wipe_pkgs"
    private const val KEY_CHECKPOINT_SIGNOUT_GOOGLE = "checkpoint_signout_google"
    private const val KEY_CHECKPOINT_CYCLE_WIFI   = "checkpoint_cycle_wifi"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the draggable kiosk bubble is visible */
    fun isBubbleVisible(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_BUBBLE_VISIBLE, true)
    fun setBubbleVisible(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_BUBBLE_VISIBLE, v).apply()

    /**
     * Whether to use Android Lock Task Mode (screen pinning). OFF by default.
     */
    fun isLockTaskEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_LOCK_TASK, false)
    fun setLockTaskEnabled(ctx: Context, enabled: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_LOCK_TASK, enabled).apply()

    // ── Checkpoint wipe settings ─────────────────────────────────────────────

    fun isCheckpointEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_ENABLED, false)
    fun setCheckpointEnabled(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_ENABLED, v).apply()

    /** Delay in seconds before the checkpoint runs */
    fun getCheckpointDelaySecs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_CHECKPOINT_DELAY_SECS, 10)
    fun setCheckpointDelaySecs(ctx: Context, secs: Int) =
        prefs(ctx).edit().putInt(KEY_CHECKPOINT_DELAY_SECS, secs).apply()

    /** Whether the checkpoint kills running apps */
    fun isCheckpointKillApps(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_KILL_APPS, true)
    fun setCheckpointKillApps(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_KILL_APPS, v).apply()

    /** Whether the checkpoint clears cache for the packages in getCheckpointCachePkgs() */
    fun isCheckpointClearCache(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_CLEAR_CACHE, false)
    fun setCheckpointClearCache(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_CLEAR_CACHE, v).apply()

    /** Whether the checkpoint wipes app data for the packages in getCheckpointWipePkgs() */
    fun isCheckpointClearData(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_CLEAR_DATA, false)
    fun setCheckpointClearData(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_CLEAR_DATA, v).apply()

    fun getCheckpointCachePkgs(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_CHECKPOINT_CACHE_PKGS, emptySet()) ?: emptySet()
    fun setCheckpointCachePkgs(ctx: Context, pkgs: Set<String>) =
        prefs(ctx).edit().putStringSet(KEY_CHECKPOINT_CACHE_PKGS, pkgs).apply()

    fun getCheckpointWipePkgs(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_CHECKPOINT_WIPE_PKGS, emptySet()) ?: emptySet()
    fun setCheckpointWipePkgs(ctx: Context, pkgs: Set<String>) =
        prefs(ctx).edit().putStringSet(KEY_CHECKPOINT_WIPE_PKGS, pkgs).apply()

    /** Whether the checkpoint signs out Google accounts */
    fun isCheckpointSignoutGoogle(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_SIGNOUT_GOOGLE, true)
    fun setCheckpointSignoutGoogle(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_SIGNOUT_GOOGLE, v).apply()

    /** Whether the checkpoint toggles WiFi off then on */
    fun isCheckpointCycleWifi(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CHECKPOINT_CYCLE_WIFI, true)
    fun setCheckpointCycleWifi(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_CHECKPOINT_CYCLE_WIFI, v).apply()

    // ── Buzzer settings ──────────────────────────────────────────────────────
    private const val KEY_BEEP_START_SECS    = "beep_start_secs"
    private const val KEY_BEEP_INTERVAL_MS   = "beep_interval_ms"
    private const val KEY_BEEP_URI           = "beep_custom_uri"
    private const val KEY_TONE_START_SECS    = "tone_start_secs"
    private const val KEY_TONE_INTERVAL_MS   = "tone_interval_ms"
    private const val KEY_TONE_URI           = "tone_custom_uri"

    /** Warning beep — starts this many seconds before timer ends */
    fun getBeepStartSecs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BEEP_START_SECS, 5)
    fun setBeepStartSecs(ctx: Context, secs: Int) =
        prefs(ctx).edit().putInt(KEY_BEEP_START_SECS, secs).apply()

    /** How often the warning beep repeats (ms) */
    fun getBeepIntervalMs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BEEP_INTERVAL_MS, 1000)
    fun setBeepIntervalMs(ctx: Context, ms: Int) =
        prefs(ctx).edit().putInt(KEY_BEEP_INTERVAL_MS, ms).apply()

    fun getBeepUri(ctx: Context): String? = prefs(ctx).getString(KEY_BEEP_URI, null)
    fun setBeepUri(ctx: Context, uri: String?) {
        if (uri == null) prefs(ctx).edit().remove(KEY_BEEP_URI).apply()
        else             prefs(ctx).edit().putString(KEY_BEEP_URI, uri).apply()
    }

    /** Countdown/tick tone — starts this many seconds before timer ends */
    fun getToneStartSecs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_TONE_START_SECS, 10)
    fun setToneStartSecs(ctx: Context, secs: Int) =
        prefs(ctx).edit().putInt(KEY_TONE_START_SECS, secs).apply()

    /** How often the tick tone repeats (ms) */
    fun getToneIntervalMs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_TONE_INTERVAL_MS, 1000)
    fun setToneIntervalMs(ctx: Context, ms: Int) =
        prefs(ctx).edit().putInt(KEY_TONE_INTERVAL_MS, ms).apply()

    fun getToneUri(ctx: Context): String? = prefs(ctx).getString(KEY_TONE_URI, null)
    fun setToneUri(ctx: Context, uri: String?) {
        if (uri == null) prefs(ctx).edit().remove(KEY_TONE_URI).apply()
        else             prefs(ctx).edit().putString(KEY_TONE_URI, uri).apply()
    }

    // ── Coin drop settings ────────────────────────────────────────────────────
    private const val KEY_COIN_DROP_ENABLED = "coin_drop_enabled"
    private const val KEY_COIN_DROP_URI     = "coin_drop_uri"

    fun getCoinDropEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_COIN_DROP_ENABLED, true)
    fun setCoinDropEnabled(ctx: Context, enabled: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_COIN_DROP_ENABLED, enabled).apply()

    fun getCoinDropUri(ctx: Context): String? = prefs(ctx).getString(KEY_COIN_DROP_URI, null)
    fun setCoinDropUri(ctx: Context, uri: String?) {
        if (uri == null) prefs(ctx).edit().remove(KEY_COIN_DROP_URI).apply()
        else             prefs(ctx).edit().putString(KEY_COIN_DROP_URI, uri).apply()
    }

    // ── Coin countdown ────────────────────────────────────────────────────────
    private const val KEY_COIN_COUNTDOWN_SECS = "coin_countdown_secs"

    /** Coin countdown length in seconds, kept within 10–300 */
    fun getCoinCountdownSecs(ctx: Context): Int =
        prefs(ctx).getInt(KEY_COIN_COUNTDOWN_SECS, 60).coerceIn(10, 300)
    fun setCoinCountdownSecs(ctx: Context, secs: Int) =
        prefs(ctx).edit().putInt(KEY_COIN_COUNTDOWN_SECS, secs.coerceIn(10, 300)).apply()

    // ── Volume lock ───────────────────────────────────────────────────────────
    private const val KEY_VOLUME_LOCK = "volume_lock_enabled"

    /** Whether the volume lock is enabled */
    fun getVolumeLockEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_VOLUME_LOCK, true)
    fun setVolumeLockEnabled(ctx: Context, enabled: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_VOLUME_LOCK, enabled).apply()

    // ── Bottom-left emergency bubble ──────────────────────────────────────────
    private const val KEY_BUBBLE_SIZE_DP = "bubble_size_dp"
    private const val KEY_RESTORE_SIZE_DP = "restore_size_dp"
    private const val KEY_BUBBLE_ALPHA    = "bubble_alpha"
    private const val KEY_EXPANDED_ALPHA  = "expanded_alpha"
    private const val KEY_RESTORE_ALPHA  = "restore_alpha"

    /** Size in dp of the kiosk bubble. Default: 40. */
    fun getBubbleSizeDp(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BUBBLE_SIZE_DP, 40)
    fun setBubbleSizeDp(ctx: Context, dp: Int) =
        prefs(ctx).edit().putInt(KEY_BUBBLE_SIZE_DP, dp).apply()

    /** Size in dp of the emergency restore bubble. Default: 20. */
    fun getRestoreSizeDp(ctx: Context): Int =
        prefs(ctx).getInt(KEY_RESTORE_SIZE_DP, 20)
    fun setRestoreSizeDp(ctx: Context, dp: Int) =
        prefs(ctx).edit().putInt(KEY_RESTORE_SIZE_DP, dp).apply()

    /** Opacity of the collapsed kiosk bubble. Default: 100. */
    fun getBubbleAlpha(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BUBBLE_ALPHA, 100)
    fun setBubbleAlpha(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt(KEY_BUBBLE_ALPHA, v).apply()

    /** Opacity of the expanded kiosk panel. Default: 100. */
    fun getExpandedAlpha(ctx: Context): Int =
        prefs(ctx).getInt(KEY_EXPANDED_ALPHA, 100)
    fun setExpandedAlpha(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt(KEY_EXPANDED_ALPHA, v).apply()

    /** Opacity of the emergency restore bubble. Default: 100. */
    fun getRestoreAlpha(ctx: Context): Int =
        prefs(ctx).getInt(KEY_RESTORE_ALPHA, 100)
    fun setRestoreAlpha(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt(KEY_RESTORE_ALPHA, v).apply()

    // ── Unlock restrictions screen lock ─────────────────────────────────────
    private const val KEY_RESTRICTION_UNLOCKED = "restriction_unlocked"

    /**
     * Whether restrictions have been unlocked. Default: false.
     */
    fun isRestrictionUnlocked(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_RESTRICTION_UNLOCKED, false)
    fun setRestrictionUnlocked(ctx: Context, unlocked: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_RESTRICTION_UNLOCKED, unlocked).apply()

    // ── WiFi Settings software lock ──────────────────────────────────────────────
    private const val KEY_WIFI_SETTINGS_UNLOCKED = "wifi_settings_unlocked"
    fun isWifiSettingsUnlocked(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_WIFI_SETTINGS_UNLOCKED, false)
    fun setWifiSettingsUnlocked(ctx: Context, unlocked: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_WIFI_SETTINGS_UNLOCKED, unlocked).apply()
}
