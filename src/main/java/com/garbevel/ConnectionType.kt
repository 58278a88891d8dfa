/*
 * Lists the two connection kinds, WIFI and BLE.
 */
package com.garbevel

enum class ConnectionType { WIFI, BLE }
