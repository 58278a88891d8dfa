package com.garbevel

class BtDeviceFoundListener(
    private val service: TimerService,
    private val deviceList: MutableList<BtDeviceInfo>,
    private val adapter: BtDeviceAdapter
) : (BtDeviceInfo) -> Unit {

    override fun invoke(device: BtDeviceInfo) {
        service.handler.post {
            // Only add devices not already listed
            if (deviceList.none { it.address == device.address }) {
                deviceList.add(device)
                adapter.notifyItemInserted(deviceList.size - 1)
            }
        }
    }
}
