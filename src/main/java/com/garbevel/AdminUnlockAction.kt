package com.garbevel

import android.widget.Toast
import java.util.concurrent.atomic.AtomicReference

class AdminUnlockAction(
    private val ctx: TimerService,
    private val closeDialog: AtomicReference<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        val ok = EmergencyUnlock.activateAdminUnlock(ctx)
        Toast.makeText(ctx,
            if (ok) "✅ Admin unlock active" else "❌ Failed",
            Toast.LENGTH_LONG
        ).show()
        closeDialog.get()?.invoke()
    }
}
