/*
 * Every progress change stores a restore size in dp and resizes the bubble at once.
 */
package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class RestoreSizeSeekListener(
    private val tvRestoreVal: TextView,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 maps to 12 dp; e.g. progress 36 gives 48 dp.
        val dp = progress + 12
        tvRestoreVal.text = "$dp dp"
        AppState.setRestoreSizeDp(service, dp)
        service.applyBubbleSize()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
