/*
 * Holds one charging slot's mutable state and derives display text and an ARGB color from it.
 */
package com.garbevel

data class ChargingSlot(
    var slotId: String = "slot1",
    var channelIndex: Int = 0,
    var battery: Int = -1,
    var isCharging: Boolean = false,
    var minThreshold: Int = 30,
    var maxThreshold: Int = 90,
    var isOnline: Boolean = false,
    var lastUpdate: Long = 0,
    var manualOverride: Boolean = false
) {
    /**
     * Offline is checked first, and a negative battery means no reading, so an online slot at -1
     * shows No Data.
     */
    val statusText: String
        get() = if (!isOnline) "Offline"
                else if (battery < 0) "No Data"
                else if (isCharging) "Charging ($battery%)"
                else "Idle ($battery%)"

    /**
     * Bands are checked in ascending order, so battery 45 takes the under-50 color, and 80 or more
     * takes the last.
     */
    val batteryColor: Int
        get() = when {
            battery < 0  -> 0xFF888888.toInt()
            battery < 20 -> 0xFFFF4444.toInt()
            battery < 50 -> 0xFFFF8800.toInt()
            battery < 80 -> 0xFFFFBB33.toInt()
            else         -> 0xFF00C851.toInt()
        }
}
