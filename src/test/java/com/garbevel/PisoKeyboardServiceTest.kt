/*
 * Drives PisoKeyboardService against a real EditText the way the system binds a field: start
 * input, create the input view, then start it. The test then taps keys by label and checks the
 * field's text. Shift capitalises one letter only, a double Shift locks capitals, and Enter sends
 * the field's own editor action.
 */
package com.garbevel

import android.app.Application
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PisoKeyboardServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun shiftIsOneShotCapsLockStaysAndEnterSendsTheEditorAction() {
        val field = EditText(app).apply { inputType = InputType.TYPE_CLASS_TEXT; imeOptions = EditorInfo.IME_ACTION_SEARCH }
        var action = -1
        field.setOnEditorActionListener { _, a, _ -> action = a; true }
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)

        // As the system binds a field: start input, create the view, start the input view.
        val ime = Robolectric.buildService(PisoKeyboardService::class.java).create().get()
        // doStartInput is not public, so it is called by reflection. This binds the field's
        // InputConnection to the service, and typed keys then reach this EditText.
        InputMethodService::class.java.getDeclaredMethod("doStartInput",
            InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(ime, ic, info, false)
        val keyboard = ime.onCreateInputView()
        ime.onStartInputView(info, false)
        fun tap(label: String) = KioskUi.find(keyboard, label).performClick()

        // After one Shift the key reads "Q" and types a capital. The key then reverts to "q", so
        // Shift applies to a single letter.
        tap("⇧"); tap("Q"); tap("q")
        assertEquals("Qq", field.text.toString())
        // Two Shifts in a row lock capitals, so both following taps type "Q".
        tap("⇧"); tap("⇧"); tap("Q"); tap("Q")
        assertEquals("QqQQ", field.text.toString())
        // find throws if no key shows "⇪", so this line asserts the caps-lock label.
        KioskUi.find(keyboard, "⇪")
        tap("⏎")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
    }
}
