/*
 * Closes the current dialog through the shared reference, then has the service show the nuclear
 * confirmation countdown.
 */
package com.garbevel

import java.util.concurrent.atomic.AtomicReference

class OpenNuclearCountdownAction(
    private val closeDialog: AtomicReference<(() -> Unit)?>,
    private val service: TimerService
) : () -> Unit {

    override fun invoke() {
        closeDialog.get()?.invoke()
        service.showNuclearConfirmCountdown()
    }
}
