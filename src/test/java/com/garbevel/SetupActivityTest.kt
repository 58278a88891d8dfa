/*
 * Tests of SetupActivity's step-by-step flow and its PIN change dialog. The flow runs over six
 * steps. Next stays disabled until the step's permissions are granted. The last step's button
 * starts TimerService and the launcher and then finishes the activity. Changing the PIN asks for
 * the current PIN, the new PIN and a confirmation, and saves only when the last two match.
 */
package com.garbevel

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        AppState.setEsp32Base(app, "http://127.0.0.1:9"); AppState.setLicenseServer(app, "http://127.0.0.1:9")
    }

    @Test fun nextBackSkipAndFinishStartTimerServiceAndTheLauncher() {
        // The controller is kept so the test can pause and resume the activity after granting
        // permissions.
        val c = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val a = c.get()
        val step = a.findViewById<TextView>(R.id.tvStepNum)
        val check = a.findViewById<TextView>(R.id.ivCheck)
        val next = a.findViewById<Button>(R.id.btnNext)
        assertEquals("Step 1 of 6", step.text.toString())
        // On step 1 Back is invisible, the check shows "⏳" and Next is disabled.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btnBack).visibility)
        assertEquals("⏳", check.text.toString())
        assertFalse(next.isEnabled)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Resuming makes the activity check permissions again, so the check turns to "✅" and Next
        // is enabled.
        c.pause().resume()
        assertEquals("✅", check.text.toString())
        assertTrue(next.isEnabled)

        next.performClick()
        assertEquals("Step 2 of 6", step.text.toString())
        a.findViewById<View>(R.id.btnBack).performClick()
        assertEquals("Step 1 of 6", step.text.toString())
        // Skip jumps from step 1 straight to step 6, whose Next button reads as the launch button.
        a.findViewById<View>(R.id.btnSkip).performClick()
        assertEquals("Step 6 of 6", step.text.toString())
        assertEquals("Launch GarbeVel ▶", next.text.toString())

        next.performClick()
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(LauncherActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun changePinRefusesAMismatchAndKeepsAMatch() {
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnChangePin).performClick()
        // The entries are the current PIN, the new PIN and a mismatching confirmation. This is
        // refused with a toast, and the PIN stays 1234.
        KioskUi.enterPin("1234")
        KioskUi.enterPin("5555")
        KioskUi.enterPin("6666")
        assertEquals("❌ PINs do not match", ShadowToast.getTextOfLatestToast())
        assertEquals("1234", AppState.getAdminPin(app))
        // After the mismatch, the next two entries are taken as new PIN and confirmation without
        // asking for the current PIN again.
        KioskUi.enterPin("5555")
        KioskUi.enterPin("5555")
        assertEquals("5555", AppState.getAdminPin(app))
    }
}
