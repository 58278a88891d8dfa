package com.garbevel

class ConfirmFactoryResetAction(
    private val service: TimerService
) : () -> Unit {

    override fun invoke() {
        service.confirmAndFactoryReset()
    }
}
