/*
 * Writes the switch, hour and minute from the dialog to AppState, reschedules the reboot, toasts
 * the result and closes the dialog.
 */
package com.garbevel

import android.widget.NumberPicker
import android.widget.Switch
import android.widget.Toast
import java.util.concurrent.atomic.AtomicReference

class SaveAutoRebootSettingsAction(
    private val ctx: TimerService,
    private val swEnable: Switch,
    private val npHour: NumberPicker,
    private val minuteOptions: IntArray,
    private val npMinute: NumberPicker,
    private val closeDialog: AtomicReference<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        AppState.setAutoRebootEnabled(ctx, swEnable.isChecked)
        AppState.setAutoRebootHour(ctx, npHour.value)
        // npMinute holds an index into minuteOptions, not a minute; e.g. index 2 with options 0,
        // 15, 30, 45 stores 30.
        AppState.setAutoRebootMinute(ctx, minuteOptions[npMinute.value])
        // Runs after all three writes so the schedule uses the new values.
        AutoReboot.rescheduleIfEnabled(ctx)
        Toast.makeText(ctx,
            if (swEnable.isChecked) "✅ Saved — next: ${AutoReboot.nextRebootSummary(ctx)}"
            else "✅ Auto-reboot disabled",
            Toast.LENGTH_LONG
        ).show()
        closeDialog.get()?.invoke()
    }
}
