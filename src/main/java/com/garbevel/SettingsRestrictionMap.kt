/*
 * Holds a fixed policy table that ties each gated Settings screen to the intent action that opens
 * it, the platform activity that shows it and the user-restriction key that blocks it. Callers
 * resolve a screen either from an intercepted action, as SettingsInterceptorActivity does to pick
 * the label for its gate, or from a foreground activity name. They can also collect the
 * restriction keys to apply. Every lookup reads the same list, so the list's order decides which
 * entry is returned when several match.
 */
package com.garbevel

import android.os.UserManager
import android.provider.Settings

/**
 * Settings Restriction Policy — data class and map for Settings gating.
 *
 * Each entry maps a Settings screen the renter might reach to:
 *   - the DPM UserRestriction constant that blocks it
 *   - the Intent action it is reached by
 *   - the Activity class name (matched by simple name)
 */
data class GatedScreen(
    val label: String,
    val intentAction: String,
    val activityClass: String,
    val dpmFlag: String,
    val notes: String = ""
)

/**
 * Kept as a raw string so lock-screen entries carry the restriction key "no_config_screen_lock" in
 * the same dpmFlag field as the UserManager constants. It is private, so only this file uses it.
 */
private const val DISALLOW_CONFIG_SCREEN_LOCK = "no_config_screen_lock"

/**
 * Read-only lookups over one immutable list. Both finders scan it front to back and return the
 * first hit, or null when nothing matches. Being an object, the table is built once per process on
 * first use of any member, while DISTINCT_DPM_FLAGS waits until it is itself read.
 */
object SettingsRestrictionMap {

    /**
     * Entries are matched by order, not by uniqueness. Settings.ACTION_SECURITY_SETTINGS appears
     * for both "Lock screen & security" and "Credentials & certificates", so findByAction returns
     * the earlier one. Entries that share a label, such as the four lock-screen ones, let several
     * actions produce the same gate text. findByActivityClass takes the text after the last dot,
     * e.g. "Settings$VpnSettingsActivity", and checks whether the given name contains it, ignoring
     * case. So "com.android.settings.Settings$VpnSettingsActivity" and
     * "settings$vpnsettingsactivity" both resolve to VPN.
     */
    val GATED_SCREENS: List<GatedScreen> = listOf(
        GatedScreen(
            label = "Lock screen & security",
            intentAction = Settings.ACTION_SECURITY_SETTINGS,
            activityClass = "com.android.settings.Settings\$SecuritySettingsActivity",
            dpmFlag = DISALLOW_CONFIG_SCREEN_LOCK,
            notes = "Critical — renter must NOT set their own PIN/password/pattern."
        ),
        GatedScreen(
            label = "Lock screen & security",
            intentAction = "com.samsung.android.settings.LOCK_SCREEN_SETTINGS",
            activityClass = "com.samsung.android.settings.lockscreen.LockScreenSettingsActivity",
            dpmFlag = DISALLOW_CONFIG_SCREEN_LOCK,
            notes = "Samsung One UI specific lock screen intent."
        ),
        GatedScreen(
            label = "Lock screen & security",
            intentAction = "android.settings.BIOMETRIC_ENROLL",
            activityClass = "com.android.settings.Settings\$BiometricEnrollActivity",
            dpmFlag = DISALLOW_CONFIG_SCREEN_LOCK,
            notes = "Biometric enroll deeplink — same gate."
        ),
        GatedScreen(
            label = "Lock screen & security",
            intentAction = "android.settings.FINGERPRINT_ENROLL",
            activityClass = "com.android.settings.Settings\$FingerprintEnrollIntroductionActivity",
            dpmFlag = DISALLOW_CONFIG_SCREEN_LOCK,
            notes = "Fingerprint enroll deeplink — same gate."
        ),
        GatedScreen(
            label = "Apps",
            intentAction = Settings.ACTION_APPLICATION_SETTINGS,
            activityClass = "com.android.settings.Settings\$ManageApplicationsActivity",
            dpmFlag = UserManager.DISALLOW_APPS_CONTROL,
            notes = "Blocks Force-Stop / Disable / Clear-Data on user apps."
        ),
        GatedScreen(
            label = "App info",
            intentAction = Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            activityClass = "com.android.settings.Settings\$AppInfoDashboardFragment",
            dpmFlag = UserManager.DISALLOW_APPS_CONTROL,
            notes = "Per-app deeplink — same DPM flag as Apps screen."
        ),
        GatedScreen(
            label = "Wi-Fi settings",
            intentAction = Settings.ACTION_WIFI_SETTINGS,
            activityClass = "com.android.settings.Settings\$WifiSettingsActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_WIFI,
            notes = "Already in place via v23.18 WiFi toggle."
        ),
        GatedScreen(
            label = "Mobile networks",
            intentAction = Settings.ACTION_DATA_ROAMING_SETTINGS,
            activityClass = "com.android.settings.Settings\$MobileNetworkActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
            notes = "Prevents renter from changing APN or data settings."
        ),
        GatedScreen(
            label = "Tethering & hotspot",
            intentAction = "android.settings.TETHER_SETTINGS",
            activityClass = "com.android.settings.Settings\$TetherSettingsActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_TETHERING,
            notes = "Blocks hotspot that could bypass owner's WiFi control."
        ),
        GatedScreen(
            label = "Reset network settings",
            intentAction = "android.settings.RESET_NETWORK_SETTINGS",
            activityClass = "com.android.settings.Settings\$ResetNetworkActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_WIFI,
            notes = "Would wipe WiFi credentials — reuse no_config_wifi."
        ),
        GatedScreen(
            label = "Airplane mode",
            intentAction = Settings.ACTION_AIRPLANE_MODE_SETTINGS,
            activityClass = "com.android.settings.Settings\$AirplaneModeSettingsActivity",
            dpmFlag = UserManager.DISALLOW_AIRPLANE_MODE,
            notes = "API 28+. Renter could airplane-mode to break license check."
        ),
        GatedScreen(
            label = "VPN",
            intentAction = Settings.ACTION_VPN_SETTINGS,
            activityClass = "com.android.settings.Settings\$VpnSettingsActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_VPN,
            notes = "Blocks renter from routing traffic through a VPN."
        ),
        GatedScreen(
            label = "Credentials & certificates",
            intentAction = Settings.ACTION_SECURITY_SETTINGS,
            activityClass = "com.android.settings.Settings\$TrustedCredentialsSettingsActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_CREDENTIALS,
            notes = "Prevents installing rogue CA certificates."
        ),
        GatedScreen(
            label = "Factory reset",
            intentAction = Settings.ACTION_PRIVACY_SETTINGS,
            activityClass = "com.android.settings.Settings\$FactoryResetActivity",
            dpmFlag = UserManager.DISALLOW_FACTORY_RESET,
            notes = "Already in place. Renter must never reach factory reset."
        ),
        GatedScreen(
            label = "Backup & reset",
            intentAction = "android.settings.BACKUP_AND_RESET_SETTINGS",
            activityClass = "com.android.settings.Settings\$PrivacySettingsActivity",
            dpmFlag = UserManager.DISALLOW_FACTORY_RESET,
            notes = "Same DPM flag as factory reset."
        ),
        GatedScreen(
            label = "Battery optimization",
            intentAction = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
            activityClass = "com.android.settings.Settings\$HighPowerApplicationsActivity",
            dpmFlag = UserManager.DISALLOW_APPS_CONTROL,
            notes = "Prevents renter from killing GarbeVel via battery optimization."
        ),
        GatedScreen(
            label = "Accessibility",
            intentAction = Settings.ACTION_ACCESSIBILITY_SETTINGS,
            activityClass = "com.android.settings.Settings\$AccessibilitySettingsActivity",
            dpmFlag = UserManager.DISALLOW_CONFIG_LOCALE,
            notes = "No direct DPM block for Accessibility. Layer 2 UsageStats watchdog is primary; DPM flag is belt-and-suspenders."
        )
    )

    /** All DPM UserRestriction constants used by the gated screens. Deduplicated. */
    val DISTINCT_DPM_FLAGS: List<String> by lazy {
        // Evaluated once on first access and then reused. distinct keeps first-seen order, so the
        // 17 entries reduce to 10 keys, starting with "no_config_screen_lock" followed by the
        // apps-control key. Keys shared by several screens, such as the factory-reset one, appear
        // once, so applying each flag in turn repeats none.
        GATED_SCREENS.map { it.dpmFlag }.distinct()
    }

    /** Look up a gated screen by its Intent action. Returns null if not in the policy. */
    fun findByAction(intentAction: String): GatedScreen? =
        GATED_SCREENS.firstOrNull { it.intentAction == intentAction }

    /** Look up a gated screen by its Activity class name. Returns null if not in the policy. */
    fun findByActivityClass(activityClass: String): GatedScreen? =
        GATED_SCREENS.firstOrNull { activityClass.contains(it.activityClass.substringAfterLast('.'), ignoreCase = true) }
}
