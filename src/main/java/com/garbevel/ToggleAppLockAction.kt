/*
 * Toggles an app's PIN lock as a no-argument callable: it flips the stored lock through AppState,
 * reloads the launcher's app list, then toasts the new state.
 */
package com.garbevel

import android.widget.Toast

internal class ToggleAppLockAction(
    private val isLocked: Boolean,
    private val activity: LauncherActivity,
    private val app: AppInfo,
) : () -> Unit {
    override fun invoke() {
        // isLocked holds the state before the toggle, so true means unlock.
        if (isLocked) {
            AppState.unlockApp(activity, app.packageName)
        } else {
            AppState.lockApp(activity, app.packageName)
        }
        activity.loadApps()
        Toast.makeText(
            activity,
            if (isLocked) "${app.label} PIN lock removed" else "${app.label} now requires PIN",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
