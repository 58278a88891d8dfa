package com.garbevel

import android.os.UserManager

// Restrictions applied in kiosk mode: the settings-map flags plus a few extras.
internal object KioskRestrictions : () -> List<String> {
    override operator fun invoke(): List<String> = (
        SettingsRestrictionMap.DISTINCT_DPM_FLAGS +
        listOf(
            UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_OUTGOING_BEAM,
        )
    ).distinct()
}
