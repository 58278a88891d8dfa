package com.garbevel

import android.widget.FrameLayout

class TimerServiceShowAutoRebootSettingsOverlayClosure1x12(
    private val service: TimerService,
    private val root: FrameLayout
) : () -> Unit {

    override fun invoke() {
        try { service.wm.removeView(root) } catch (_: Exception) {}
    }
}
