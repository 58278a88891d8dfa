package com.garbevel

import java.util.concurrent.atomic.AtomicReference

class CloseDialogAction(
    private val closeDialog: AtomicReference<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        closeDialog.get()?.invoke()
    }
}
