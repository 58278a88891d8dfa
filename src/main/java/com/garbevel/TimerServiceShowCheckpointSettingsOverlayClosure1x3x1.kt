package com.garbevel

class TimerServiceShowCheckpointSettingsOverlayClosure1x3x1(
    private val service: TimerService
) : () -> Unit {

    override fun invoke() {
        service.confirmAndFactoryReset()
    }
}
