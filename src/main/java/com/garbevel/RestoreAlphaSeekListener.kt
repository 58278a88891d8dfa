/*
 * Every progress change, by the user or in code since fromUser is not checked, updates the percent
 * label, stores the restore alpha and reapplies it to the bubble at once.
 */
package com.garbevel

import android.widget.SeekBar
import android.widget.TextView

class RestoreAlphaSeekListener(
    private val tvRestoreAlphaVal: TextView,
    private val service: TimerService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        tvRestoreAlphaVal.text = TimerService.percentLabel(progress)
        AppState.setRestoreAlpha(service, progress)
        service.applyBubbleAlpha()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
