package com.garbevel

import android.widget.Toast

internal class HideAppAction(
    private val activity: LauncherActivity,
    private val app: AppInfo,
) : () -> Unit {
    override fun invoke() {
        AppState.hideApp(activity, app.packageName)
        activity.loadApps()
        Toast.makeText(activity, "${app.label} hidden", Toast.LENGTH_SHORT).show()
    }
}
