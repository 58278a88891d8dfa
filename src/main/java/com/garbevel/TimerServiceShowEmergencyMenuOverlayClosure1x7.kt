package com.garbevel

import java.util.concurrent.atomic.AtomicReference

class TimerServiceShowEmergencyMenuOverlayClosure1x7(
    private val closeDialog: AtomicReference<(() -> Unit)?>,
    private val service: TimerService
) : () -> Unit {

    override fun invoke() {
        closeDialog.get()?.invoke()
        service.showNuclearConfirmCountdown()
    }
}
