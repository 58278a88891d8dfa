package com.garbevel

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Forwards each click to EarningsOverlay.addToDay with the views and strings captured at
 * construction.
 */
class AddToDayClickListener(
    private val inputView: EditText,
    private val overlay: EarningsOverlay,
    private val dateStr: String,
    private val container: LinearLayout,
    private val dayLabel: String
) : View.OnClickListener {
    override fun onClick(view: View) { EarningsOverlay.addToDay(inputView, overlay, dateStr, container, dayLabel, view) }
}
