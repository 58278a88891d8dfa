package com.garbevel

/**
 * Abstraction over the transport protocol used to reach a charging slot.
 */
interface IChargingTransport {

    /** Fetch current status and invoke [callback] with the result. */
    fun getStatus(slot: ChargingSlot, callback: (ChargingStatus?) -> Unit)

    /** Send battery percentage. [callback] true = success. */
    fun sendBattery(slot: ChargingSlot, batteryPct: Int, callback: ((Boolean) -> Unit)? = null)

    /** Turn relay on or off. [callback] true = success. */
    fun setRelay(slot: ChargingSlot, on: Boolean, callback: ((Boolean) -> Unit)? = null)

    /** Set charge threshold [min] and [max]. [callback] true = success. */
    fun setThreshold(slot: ChargingSlot, min: Int, max: Int, callback: ((Boolean) -> Unit)? = null)
}
