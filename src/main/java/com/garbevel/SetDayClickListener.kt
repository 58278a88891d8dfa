package com.garbevel

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * Holds the views captured at construction and forwards each click, plus the clicked view, to
 * EarningsOverlay.setDay.
 */
class SetDayClickListener(
    private val amountInput: EditText,
    private val confirmInput: EditText,
    private val statusView: TextView,
    private val actionButton: Button,
    private val overlay: EarningsOverlay,
    private val iconView: ImageView,
    private val labelView: TextView
) : View.OnClickListener {
    override fun onClick(view: View) { EarningsOverlay.setDay(amountInput, confirmInput, statusView, actionButton, overlay, iconView, labelView, view) }
}
