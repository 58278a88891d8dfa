package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class TimerServiceShowBubbleSizeOverlayClosure1x5(
    private val tvRestoreAlphaVal: TextView,
    private val ctx: TimerService,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        tvRestoreAlphaVal.text = TimerService.percentLabel(progress)
        AppState.setRestoreAlpha(ctx, progress)
        service.applyBubbleAlpha()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
