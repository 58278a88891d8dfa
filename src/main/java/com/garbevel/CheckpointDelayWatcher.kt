package com.garbevel

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

class CheckpointDelayWatcher(
    private val tvStatus: TextView,
    private val switchEnabled: Switch,
    private val etDelay: EditText
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        TimerService.updateCheckpointStatus(tvStatus, switchEnabled, etDelay)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
