package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class TimerServiceShowBubbleSizeOverlayClosure1x2(
    private val tvRestoreVal: TextView,
    private val ctx: TimerService,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val dp = progress + 12
        tvRestoreVal.text = "$dp dp"
        AppState.setRestoreSizeDp(ctx, dp)
        service.applyBubbleSize()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
