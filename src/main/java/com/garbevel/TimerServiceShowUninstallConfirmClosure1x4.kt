package com.garbevel

import android.widget.FrameLayout

class TimerServiceShowUninstallConfirmClosure1x4(private val service: TimerService,  private val root: FrameLayout):()->Unit{override fun invoke(){try{service.wm.removeView(root)}catch(_:Exception){}}}
