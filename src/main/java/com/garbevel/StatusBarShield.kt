package com.garbevel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * StatusBarShield — a transparent overlay over the status-bar strip. It takes every touch
 * that lands there, so a swipe from the top edge never reaches the system and the
 * notification shade cannot be pulled down. Needs the overlay permission.
 */
object StatusBarShield {

    private var shieldView: View? = null

    val isShowing: Boolean get() = shieldView != null

    @SuppressLint("ClickableViewAccessibility")
    fun show(ctx: Context) {
        if (isShowing) return
        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = View(app).apply {
            // Consume every touch on the strip.
            setOnTouchListener { _, _ -> true }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            statusBarHeight(app),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // Not focusable, so keys still go to the app below; touches on the strip are kept.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        try {
            wm.addView(view, params)
            shieldView = view
        } catch (_: Throwable) {}
    }

    fun hide(ctx: Context) {
        val view = shieldView ?: return
        val wm = ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try { wm.removeView(view) } catch (_: Throwable) {}
        shieldView = null
    }

    /** The system's status_bar_height, or 24 dp when it is not found. */
    private fun statusBarHeight(ctx: Context): Int {
        val res = ctx.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id)
        else (24 * res.displayMetrics.density).toInt()
    }
}
