package com.garbevel

internal class ShowSettingsGateAction(private val timerService: TimerService) : (String) -> Unit {
    override fun invoke(label: String) {
        timerService.showSettingsGate(label)
    }
}
