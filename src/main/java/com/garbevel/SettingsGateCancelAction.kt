/*
 * Clears the settings-gate flags, resets the watchdog's last-seen mark and brings LauncherActivity
 * to the front, ignoring a failed launch.
 */
package com.garbevel

import android.content.Intent

class SettingsGateCancelAction(private val service: TimerService):()->Unit{override fun invoke(){service.settingsGateShowing=false;service.settingsGateView=null;service.settingsWatchdog?.resetLastSeen();try{service.startActivity(Intent(service,LauncherActivity::class.java).apply{addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)})}catch(_:Throwable){}}}
