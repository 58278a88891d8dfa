package com.garbevel

import android.app.KeyguardManager
import android.util.Log

class KeyguardDismissLogger internal constructor() :
    KeyguardManager.KeyguardDismissCallback() {

    override fun onDismissSucceeded() {
        Log.i("LauncherActivity", "keyguard dismiss: OK")
    }

    override fun onDismissCancelled() {
        Log.w("LauncherActivity", "keyguard dismiss: CANCELLED")
    }

    override fun onDismissError() {
        Log.w("LauncherActivity", "keyguard dismiss: ERROR")
    }
}
