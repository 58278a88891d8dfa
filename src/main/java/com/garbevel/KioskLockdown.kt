package com.garbevel

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.util.Log

private const val TAG = "KioskLockdown"

/**
 * KioskLockdown — Device Owner kiosk lock-down. Every Device Owner API call is wrapped
 * in try/catch (Throwable), so a missing API on older Android never crashes the app.
 */
object KioskLockdown {

    /** UserManager restrictions applied during kiosk mode. */
    private val restrictions: List<String> by lazy(KioskRestrictions)

    private fun adminComponent(ctx: Context): ComponentName =
        ComponentName(ctx, PisoDeviceAdminReceiver::class.java)

    private fun dpm(ctx: Context): DevicePolicyManager? = try {
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    } catch (_: Throwable) { null }

    /** Returns true only if this app is currently set as Device Owner. */
    fun isDeviceOwner(ctx: Context): Boolean {
        val d = dpm(ctx) ?: return false
        return try { d.isDeviceOwnerApp(ctx.packageName) } catch (_: Throwable) { false }
    }

    /** Result of an [engage] call — what actually got locked. */
    data class LockdownStatus(
        var statusBarDisabled: Boolean = false,
        var uninstallBlocked: Boolean = false,
        var userRestrictionsApplied: Int = 0,
        var imeRestricted: Boolean = false,
        var lockTaskPackagesSet: Boolean = false,
        var homeLauncherSet: Boolean = false,
        var keyguardDisabled: Boolean = false,
        var summary: String = ""
    )

    fun engage(ctx: Context): LockdownStatus {
        val result = LockdownStatus()
        try {
            if (!isDeviceOwner(ctx)) {
                result.summary = "Not Device Owner — using fallback defenses"
                return result
            }
            val d = dpm(ctx) ?: run {
                result.summary = "DPM not available"
                return result
            }
            val admin = adminComponent(ctx)

            // RESCUE: clear any leftover IME restriction every time we engage, so all
            // keyboards stay usable.
            safely("RESCUE: clear permitted-IME restriction") {
                d.setPermittedInputMethods(admin, null)
                Log.i(TAG, "RESCUE: Cleared setPermittedInputMethods (all IMEs now allowed)")
            }

            // 1) Status bar disabled (API 23+)
            safely("setStatusBarDisabled") {
                if (Build.VERSION.SDK_INT >= 23) {
                    d.setStatusBarDisabled(admin, true)
                    result.statusBarDisabled = true
                }
            }

            // 2) Block uninstall of self
            safely("setUninstallBlocked") {
                d.setUninstallBlocked(admin, ctx.packageName, true)
                result.uninstallBlocked = true
            }

            // 3) User restrictions
            var rCount = 0
            for (r in restrictions) {
                safely("addUserRestriction($r)") {
                    d.addUserRestriction(admin, r)
                    rCount++
                }
            }
            result.userRestrictionsApplied = rCount
            Log.i(TAG, "engage() applied $rCount restrictions: ${restrictions.joinToString()}")

            // 5) Input methods — explicitly clear restriction so all keyboards stay usable
            safely("setPermittedInputMethods(null)") {
                d.setPermittedInputMethods(admin, null)
                // Don't mark imeRestricted — we explicitly DON'T restrict
            }

            // 6) Lock Task Packages — only GarbeVel allowed in lock task
            safely("setLockTaskPackages") {
                d.setLockTaskPackages(admin, arrayOf(ctx.packageName))
                result.lockTaskPackagesSet = true
            }

            // 8) Pin LauncherActivity as persistent home launcher
            safely("setHomeLauncher") {
                val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                val launcher = ComponentName(ctx, ctx.packageName + ".LauncherActivity")
                d.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
                d.addPersistentPreferredActivity(admin, filter, launcher)
                result.homeLauncherSet = true
            }

            // 9) Keyguard disabled (API 23+) + clear password if set by user
            safely("clearPasswordAndDisableKeyguard") {
                // First reset any user-set password using a 32-byte reset token (API 26+).
                if (Build.VERSION.SDK_INT >= 26) {
                    val token = ByteArray(32) { (it + 80).toByte() }
                    runCatching {
                        if (d.setResetPasswordToken(admin, token)) {
                            // Empty password = clears the existing one
                            d.resetPasswordWithToken(admin, "", token, 0)
                            Log.i(TAG, "Password cleared via resetPasswordWithToken")
                        }
                    }.onFailure { Log.w(TAG, "resetPasswordWithToken skipped: ${it.message}") }
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    d.setKeyguardDisabled(admin, true)
                    result.keyguardDisabled = true
                }
            }

            result.summary = "Kiosk lockdown engaged"
            Log.i(TAG, result.summary)
        } catch (t: Throwable) {
            Log.e(TAG, "engage() top-level failure", t)
            result.summary = "engage() failed: ${t.message}"
        }
        return result
    }

    /**
     * Allow a trusted operator to access Android Settings by lifting all kiosk user
     * restrictions. Call [reengageAfterAdmin] when the operator is done.
     */
    fun enableAdminMode(ctx: Context): Boolean {
        return try {
            if (!isDeviceOwner(ctx)) return false
            val d = dpm(ctx) ?: return false
            val admin = adminComponent(ctx)
            // Lift the same set engage() applies — keeps behavior symmetric.
            for (r in restrictions) {
                safely("clearUserRestriction($r)") { d.clearUserRestriction(admin, r) }
            }
            Log.i(TAG, "Admin mode enabled (user restrictions released)")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "enableAdminMode failed", t)
            false
        }
    }

    /** Re-apply all UserManager restrictions after an admin-mode session ends. */
    fun reengageAfterAdmin(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            val admin = adminComponent(ctx)
            for (r in restrictions) {
                safely("addUserRestriction($r)") { d.addUserRestriction(admin, r) }
            }
            Log.i(TAG, "Restrictions re-engaged after admin mode")
        } catch (t: Throwable) {
            Log.e(TAG, "reengageAfterAdmin failed", t)
        }
    }

    /**
     * Re-asserts the "no lock password" and "keyguard disabled" Device Owner settings,
     * clearing any PIN, pattern or password back to the zero-auth state configured in
     * [engage]. Safe to call repeatedly.
     */
    fun clearPasswordAndDisableKeyguard(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            val admin = adminComponent(ctx)
            if (Build.VERSION.SDK_INT >= 26) {
                val token = ByteArray(32) { (it + 80).toByte() }
                runCatching {
                    if (d.setResetPasswordToken(admin, token)) {
                        d.resetPasswordWithToken(admin, "", token, 0)
                        Log.i(TAG, "onResume: password cleared")
                    }
                }.onFailure { Log.w(TAG, "onResume resetPasswordWithToken skipped: ${it.message}") }
            }
            if (Build.VERSION.SDK_INT >= 23) {
                safely("onResume setKeyguardDisabled(true)") { d.setKeyguardDisabled(admin, true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "clearPasswordAndDisableKeyguard failed: ${t.message}")
        }
    }

    /**
     * Clears any existing `setPermittedInputMethods` restriction so all keyboards are
     * allowed again. Returns true on success.
     */
    fun rescueImeRestriction(ctx: Context): Boolean {
        return try {
            if (!isDeviceOwner(ctx)) return false
            val d = dpm(ctx) ?: return false
            val admin = adminComponent(ctx)
            safely("rescueImeRestriction: setPermittedInputMethods(null)") {
                d.setPermittedInputMethods(admin, null)
            }
            Log.i(TAG, "RESCUE: IME restriction cleared — all keyboards allowed again")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "rescueImeRestriction failed", t)
            false
        }
    }

    /** Lifts `no_config_wifi` so the operator can change WiFi settings. */
    fun enableWifiSettings(ctx: Context): Boolean {
        return try {
            if (!isDeviceOwner(ctx)) return false
            val d = dpm(ctx) ?: return false
            val admin = adminComponent(ctx)
            safely("clearUserRestriction(disallow_config_wifi)") {
                d.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_WIFI)
            }
            Log.i(TAG, "WiFi settings unlocked")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "enableWifiSettings failed", t)
            false
        }
    }

    /** Re-locks WiFi settings. */
    fun disableWifiSettings(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            val admin = adminComponent(ctx)
            safely("addUserRestriction(disallow_config_wifi)") {
                d.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_WIFI)
            }
            Log.i(TAG, "WiFi settings locked")
        } catch (t: Throwable) {
            Log.e(TAG, "disableWifiSettings failed", t)
        }
    }

    /** Lifts the install-apps and apps-control restrictions so apps can be installed or updated. */
    fun enableInstallMode(ctx: Context): Boolean {
        return try {
            if (!isDeviceOwner(ctx)) return false
            val d = dpm(ctx) ?: return false
            val admin = adminComponent(ctx)
            safely("clearUserRestriction(no_install_apps)") {
                d.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
            }
            safely("clearUserRestriction(no_control_apps)") {
                d.clearUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
            }
            Log.i(TAG, "enableInstallMode: install/update restrictions lifted")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "enableInstallMode failed", t)
            false
        }
    }

    fun disableInstallMode(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            val admin = adminComponent(ctx)
            safely("addUserRestriction(no_install_apps)") {
                d.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
            }
            safely("addUserRestriction(no_control_apps)") {
                d.addUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
            }
            Log.i(TAG, "disableInstallMode: install/update restrictions restored")
        } catch (t: Throwable) {
            Log.e(TAG, "disableInstallMode failed", t)
        }
    }

    /**
     * Allow uninstalling GarbeVel and re-enable the status bar.
     * Does NOT clear Device Owner itself (use [clearDeviceOwner] for that).
     */
    fun allowUninstall(ctx: Context): Boolean {
        return try {
            if (!isDeviceOwner(ctx)) return false
            val d = dpm(ctx) ?: return false
            val admin = adminComponent(ctx)
            safely("setUninstallBlocked(false)") { d.setUninstallBlocked(admin, ctx.packageName, false) }
            safely("clearUserRestriction(no_uninstall_apps)") {
                d.clearUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS)
            }
            safely("setStatusBarDisabled(false)") {
                if (Build.VERSION.SDK_INT >= 23) d.setStatusBarDisabled(admin, false)
            }
            Log.i(TAG, "Uninstall allowed")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "allowUninstall failed", t)
            false
        }
    }

    /**
     * Release the lockdown and clear Device Owner. After this returns, the app can be
     * uninstalled normally.
     */
    fun clearDeviceOwner(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            release(ctx)
            safely("clearDeviceOwnerApp") { d.clearDeviceOwnerApp(ctx.packageName) }
            Log.i(TAG, "Device Owner cleared — app can now be uninstalled normally")
        } catch (t: Throwable) {
            Log.e(TAG, "clearDeviceOwner failed", t)
        }
    }

    fun release(ctx: Context) {
        try {
            if (!isDeviceOwner(ctx)) return
            val d = dpm(ctx) ?: return
            val admin = adminComponent(ctx)
            safely("setStatusBarDisabled(false)") { d.setStatusBarDisabled(admin, false) }
            safely("setUninstallBlocked(false)") { d.setUninstallBlocked(admin, ctx.packageName, false) }
            for (r in restrictions) {
                safely("clearUserRestriction($r)") { d.clearUserRestriction(admin, r) }
            }
            // Release input methods by clearing restriction → null allows all IMEs again
            safely("setPermittedInputMethods(null)") { d.setPermittedInputMethods(admin, null) }
            safely("clearPackagePersistentPreferredActivities") {
                d.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
            }
            safely("setKeyguardDisabled(false)") {
                if (Build.VERSION.SDK_INT >= 23) d.setKeyguardDisabled(admin, false)
            }
            Log.i(TAG, "Kiosk lockdown released")
        } catch (t: Throwable) {
            Log.e(TAG, "release() top-level failure", t)
        }
    }

    private inline fun safely(label: String, block: () -> Unit) {
        try { block() } catch (t: Throwable) { Log.w(TAG, "$label skipped: ${t.message}") }
    }
}
