/*
 * Pairs a Bluetooth device with its name, address and paired flag.
 */
package com.garbevel

import android.bluetooth.BluetoothDevice

data class BtDeviceInfo(
    val name: String,
    val address: String,
    val isPaired: Boolean,
    val device: BluetoothDevice
)
