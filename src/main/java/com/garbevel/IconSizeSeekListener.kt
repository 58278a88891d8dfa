package com.garbevel

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

// Updates the label and preview, stores the size and asks the launcher to reload its apps
class IconSizeSeekListener(private val tvVal: TextView,  private val ctx: TimerService,  private val dp: Float,  private val previewIcons: List<View>):SeekBar.OnSeekBarChangeListener{override fun onProgressChanged(sb: SeekBar,progress: Int,fromUser: Boolean){tvVal.text=iconSizeLabel(progress);refreshIconPreview(dp,previewIcons,progress);AppState.setIconSize(ctx,progress);try{ctx.sendBroadcast(Intent("com.garbevel.RELOAD_APPS").also{it.setPackage(ctx.packageName)})}catch(_:Throwable){}} override fun onStartTrackingTouch(sb: SeekBar){} override fun onStopTrackingTouch(sb: SeekBar){}}
