package com.garbevel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test driving of the programmatic views: find a key by its label, type on NumpadPinDialog. */
internal object KioskUi {

    fun find(root: View, text: String): View = findOrNull(root, text) ?: error("no view shows \"$text\"")

    private fun findOrNull(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findOrNull(g.getChildAt(it), text) } }

    /** Taps [pin] and then OK on the latest dialog's pad. */
    fun enterPin(pin: String) {
        val pad = ShadowDialog.getLatestDialog().window!!.decorView
        (pin.map { it.toString() } + "OK").forEach { find(pad, it).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
