package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class BubbleAlphaSeekListener(
    private val tvBubbleAlphaVal: TextView,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        tvBubbleAlphaVal.text = TimerService.percentLabel(progress)
        AppState.setBubbleAlpha(service, progress)
        service.applyBubbleAlpha()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
