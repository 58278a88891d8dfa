/*
 * Removes root from the service's window manager, swallowing any exception from the removal.
 */
package com.garbevel

import android.widget.FrameLayout

class RemoveOverlayAction(
    private val service: TimerService,
    private val root: FrameLayout
) : () -> Unit {

    override fun invoke() {
        try { service.wm.removeView(root) } catch (_: Exception) {}
    }
}
