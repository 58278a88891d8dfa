package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class ExpandedAlphaSeekListener(
    private val tvExpandedAlphaVal: TextView,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        tvExpandedAlphaVal.text = TimerService.percentLabel(progress)
        AppState.setExpandedAlpha(service, progress)
        service.applyBubbleAlpha()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
