package com.garbevel

import android.widget.Button

class BtScanDoneListener(
    private val service: TimerService,
    private val btnScan: Button,
    private val deviceList: List<BtDeviceInfo>
) : () -> Unit {

    override fun invoke() {
        service.handler.post {
            btnScan.text = "🔍 Scan Devices (${deviceList.size} found)"
            btnScan.isEnabled = true
        }
    }
}
