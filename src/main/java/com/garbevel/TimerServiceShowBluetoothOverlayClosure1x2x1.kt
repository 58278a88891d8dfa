package com.garbevel

class TimerServiceShowBluetoothOverlayClosure1x2x1(
    private val service: TimerService,
    private val deviceList: MutableList<BtDeviceInfo>,
    private val adapter: TimerServiceShowBluetoothOverlayAdapterClosure1x1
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
