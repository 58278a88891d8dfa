/*
 * Resets the admin PIN through EmergencyUnlock, toasts the result, then closes the dialog through
 * the shared reference, whether or not the reset succeeded.
 */
package com.garbevel

import android.widget.Toast
import java.util.concurrent.atomic.AtomicReference

class ResetAdminPinAction(
    private val ctx: TimerService,
    private val closeDialog: AtomicReference<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        val ok = EmergencyUnlock.resetAdminPin(ctx)
        Toast.makeText(ctx,
            if (ok) "✅ Admin PIN reset to 1234" else "❌ Failed",
            Toast.LENGTH_LONG
        ).show()
        closeDialog.get()?.invoke()
    }
}
