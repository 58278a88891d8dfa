package com.garbevel

import java.util.concurrent.atomic.AtomicReference

class TimerServiceShowAutoRebootSettingsOverlayClosure1x11(
    private val closeDialog: AtomicReference<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        closeDialog.get()?.invoke()
    }
}
