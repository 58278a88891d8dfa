/*
 * Acts as a pass-through entry point: on creation it records itself in the companion, starts
 * LauncherActivity in a freshly cleared task, then finishes at once.
 */
package com.garbevel

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class KioskActivity : AppCompatActivity() {

    companion object {
        var instance: KioskActivity? = null
        val secondsLeft: Int get() = AppState.secondsLeft
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // NEW_TASK with CLEAR_TASK empties the target task first, so LauncherActivity becomes its
        // root.
        startActivity(Intent(this, LauncherActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
