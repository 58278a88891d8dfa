package com.garbevel

data class ChargingStatus(
    val battery: Int,
    val relayOn: Boolean,
    val isOnline: Boolean,
    val manualOverride: Boolean,
    val minThreshold: Int,
    val maxThreshold: Int,
    val rssi: Int = 0   // BLE signal strength (dBm), 0 by default.
)
