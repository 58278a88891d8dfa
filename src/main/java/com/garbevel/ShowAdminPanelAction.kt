package com.garbevel

import android.view.View

internal class ShowAdminPanelAction(
    private val activity: LauncherActivity,
) : () -> Unit {
    override fun invoke() {
        activity.adminPanel.visibility = View.VISIBLE
    }
}
