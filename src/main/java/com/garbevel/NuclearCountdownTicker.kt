package com.garbevel

import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.atomic.AtomicReference

// Counts down once per second; at zero closes the dialog and runs the nuclear reset
class NuclearCountdownTicker(private val cancelled: AtomicReference<Boolean?>,  private val seconds: AtomicReference<Int?>,  private val tvCountdown: TextView,  private val service: TimerService,  private val closeDialog: AtomicReference<(()->Unit)?>):Runnable{override fun run(){if(cancelled.get()==true)return;seconds.set(seconds.get()!!-1);if(seconds.get()!!>0){tvCountdown.text="Firing in ${seconds.get()}…";service.handler.postDelayed(this,1000L)}else{tvCountdown.text="💥 Resetting…";service.handler.postDelayed({closeDialog.get()?.invoke();val ok=EmergencyUnlock.nuclearReset(service);Toast.makeText(service,if(ok)"✅ Nuclear reset complete" else "⚠️ Nuclear reset failed",Toast.LENGTH_LONG).show()},400L)}}}
