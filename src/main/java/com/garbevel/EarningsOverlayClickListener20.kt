package com.garbevel

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Forwards each click to EarningsOverlay.handleLambda20 with the views and strings captured at
 * construction.
 */
class EarningsOverlayClickListener20(
    private val inputView: EditText,
    private val overlay: EarningsOverlay,
    private val firstString: String,
    private val container: LinearLayout,
    private val secondString: String
) : View.OnClickListener {
    override fun onClick(view: View) { EarningsOverlay.handleLambda20(inputView, overlay, firstString, container, secondString, view) }
}
