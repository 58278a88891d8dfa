package com.garbevel

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin component named by `adb shell dpm set-device-owner com.garbevel/.PisoDeviceAdminReceiver`.
 * KioskLockdown, EmergencyUnlock, CheckpointManager, AutoRebootReceiver and the activities
 * use it as the admin ComponentName for DevicePolicyManager calls.
 */
class PisoDeviceAdminReceiver : DeviceAdminReceiver()
