package com.garbevel

import android.content.Intent
import android.provider.Settings

// Opens the admin window and retries the blocked settings action, falling back to the main settings screen
class SettingsGateUnlockAction(private val service: TimerService,  private val originalAction: String?):()->Unit{override fun invoke(){service.settingsGateView=null;service.settingsGateShowing=false;service.settingsWatchdog?.openAdminWindow();service.showAdminWindowChip();if(originalAction!=null)try{service.startActivity(Intent(originalAction).apply{addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);setPackage("com.android.settings")})}catch(_:Throwable){try{service.startActivity(Intent(Settings.ACTION_SETTINGS).apply{addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)})}catch(_:Throwable){}}}}
