package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class BubbleSizeSeekListener(
    private val tvBubbleVal: TextView,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val dp = progress + 30
        tvBubbleVal.text = "$dp dp"
        AppState.setBubbleSizeDp(service, dp)
        service.applyBubbleSize()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
