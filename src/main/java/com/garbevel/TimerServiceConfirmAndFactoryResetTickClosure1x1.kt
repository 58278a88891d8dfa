package com.garbevel

import android.os.Handler
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import kotlin.jvm.internal.Ref

class TimerServiceConfirmAndFactoryResetTickClosure1x1 internal constructor(private val holding: Ref.BooleanRef, private val holdStart: Ref.LongRef, private val holdDurationMs: Long, private val progress: ProgressBar, private val timerService: TimerService, private val root: FrameLayout, private val ctx: TimerService, private val holdHandler: Handler) : Runnable {
    override fun run() {
        if (!holding.element) return
        val elapsed = System.currentTimeMillis() - holdStart.element
        val pct = (elapsed * 100 / holdDurationMs).toInt().coerceAtMost(100)
        progress.progress = pct
        if (elapsed >= holdDurationMs) {
            // Confirmed — remove overlay and do factory reset
            try {
                timerService.wm.removeView(root)
            } catch (_: Exception) {}
            Toast.makeText(ctx, "⚠️ Factory reset initiated — device will reboot", Toast.LENGTH_LONG).show()
            holdHandler.postDelayed({
                com.garbevel.CheckpointManager.triggerFactoryReset(ctx, "GarbeVel admin initiated factory reset")
            }, 400)
        } else {
            holdHandler.postDelayed(this, 33) // ~30fps progress animation
        }
    }
}
