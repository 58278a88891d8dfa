package com.garbevel

import android.widget.TextView

// Refreshes the fullscreen countdown once per second while the fullscreen view is shown
class FullscreenCountdownUpdater internal constructor(private val timerService: TimerService, private val textView: TextView) : Runnable {
    override fun run() {
        if (timerService.fullscreenView != null) {
            textView.text = timerService.fmt(AppState.secondsLeft)
            timerService.handler.postDelayed(this, 1000L)
        }
    }
}
