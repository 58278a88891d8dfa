package com.garbevel

import android.os.Handler
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class FactoryResetHoldTicker internal constructor(private val holding: AtomicBoolean, private val holdStart: AtomicLong, private val holdDurationMs: Long, private val progress: ProgressBar, private val timerService: TimerService, private val root: FrameLayout, private val holdHandler: Handler) : Runnable {
    override fun run() {
        if (!holding.get()) return
        val elapsed = System.currentTimeMillis() - holdStart.get()
        val pct = (elapsed * 100 / holdDurationMs).toInt().coerceAtMost(100)
        progress.progress = pct
        if (elapsed >= holdDurationMs) {
            // Confirmed — remove overlay and do factory reset
            try {
                timerService.wm.removeView(root)
            } catch (_: Exception) {}
            Toast.makeText(timerService, "⚠️ Factory reset initiated — device will reboot", Toast.LENGTH_LONG).show()
            holdHandler.postDelayed({
                CheckpointManager.triggerFactoryReset(timerService, "GarbeVel admin initiated factory reset")
            }, 400)
        } else {
            holdHandler.postDelayed(this, 33) // ~30fps progress animation
        }
    }
}
