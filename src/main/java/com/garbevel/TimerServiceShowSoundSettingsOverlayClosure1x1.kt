package com.garbevel

import android.view.View
import android.widget.AdapterView
import java.util.concurrent.atomic.AtomicReference

class TimerServiceShowSoundSettingsOverlayClosure1x1(private val selBeepStart: AtomicReference<Int?> ):AdapterView.OnItemSelectedListener{override fun onItemSelected(p: AdapterView<*>?,v: View?,pos: Int,id: Long){selBeepStart.set(pos)} override fun onNothingSelected(p: AdapterView<*>?){}}
