package com.garbevel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

/**
 * Settings Interceptor Activity.
 *
 * Receives gated Settings intents, brings LauncherActivity to the foreground,
 * asks TimerService to show the settings gate, then finishes immediately.
 */
class SettingsInterceptorActivity : Activity() {

    companion object {
        private const val TAG = "SettingsInterceptor"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let touches pass through this window
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val action = intent?.action
        if (action == null) {
            Log.w(TAG, "No action in intent — finishing")
            finish()
            return
        }

        Log.i(TAG, "Intercepted intent action: $action")

        val screen = SettingsRestrictionMap.findByAction(action)
        val label = screen?.label ?: "Settings"

        // Bring LauncherActivity to foreground
        try {
            val launch = Intent(this, LauncherActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
            startActivity(launch)
        } catch (t: Throwable) {
            Log.w(TAG, "Could not bring LauncherActivity to front: ${t.message}")
        }

        // Show the gate after a short delay, once the launcher is in front
        Handler(Looper.getMainLooper()).postDelayed({
            val svc = TimerService.instance
            if (svc != null) {
                svc.showSettingsGate(label, action)
            } else {
                Log.w(TAG, "TimerService not running — staying on launcher")
            }
        }, 120L)

        finish()
    }
}
