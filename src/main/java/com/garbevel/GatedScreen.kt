package com.garbevel

/**
 * A settings screen gated by one of DevicePolicyManager's restriction
 * flags.
 */
data class GatedScreen(
    val label: String,
    val intentAction: String,
    val activityClass: String,
    /** Which DPM restriction flag blocks this screen. */
    val dpmFlag: String,
    /** Optional free-form note. */
    val notes: String = "",
)
