package com.garbevel

import kotlin.jvm.internal.Lambda

internal class TimerServiceOnCreateClosure2x1(private val timerService: TimerService) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(label: String) {
        timerService.showSettingsGate(label)
    }
}
