package com.garbevel

import android.view.View

internal class LauncherActivitySetupAdminPanelClosure1x1(
    private val activity: LauncherActivity,
) : () -> Unit {
    override fun invoke() {
        activity.adminPanel.visibility = View.VISIBLE
    }
}
