/*
 * Checks KioskLockdown under Robolectric's device policy shadows. The setup wizard's verify step,
 * run as device owner, engages user restrictions, uninstall blocking and lock task for this
 * package. engage without device ownership reports it, and an emergency unlock broadcast lifts the
 * restrictions until reengageAfterAdmin restores them.
 */
package com.garbevel

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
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
class KioskLockdownTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The admin component that the shadowed device policy manager treats as device owner in the
     * tests that set it.
     */
    private val admin = ComponentName(app, PisoDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val um = app.getSystemService(UserManager::class.java)

    @Before fun setUp() {
        // Resets the shared timer state before each test.
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
    }

    @Test fun wizardVerifyAsDeviceOwnerEngagesTheLockdown() {
        shadowOf(dpm).setDeviceOwner(admin)
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnSkip).performClick()
        // Skip and then two Back presses land on the step whose action button reads Verify Device
        // Owner, as the next assertion checks.
        repeat(2) { a.findViewById<Button>(R.id.btnBack).performClick() }
        val verify = a.findViewById<Button>(R.id.btnAction)
        assertEquals("Verify Device Owner", verify.text.toString())
        verify.performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✅ Device Owner confirmed"))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        // Lock task must list only this app's package.
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
    }

    @Test fun engageWithoutDeviceOwnerReportsIt() {
        // No setDeviceOwner here, so engage finds no device owner.
        val status = KioskLockdown.engage(app)
        assertTrue(status.summary.startsWith("Not Device Owner"))
    }

    @Test fun emergencyUnlockLiftsTheRestrictionsUntilReengaged() {
        shadowOf(dpm).setDeviceOwner(admin)
        KioskLockdown.engage(app)
        AppState.setEmergencyAdbSecret(app, "5ecret")
        app.sendBroadcast(Intent(EmergencyUnlock.ACTION_EMERGENCY_UNLOCK).setPackage(app.packageName)
            .putExtra(EmergencyUnlock.EXTRA_SECRET, "5ecret").putExtra("action", "unlock"))
        // Runs the main looper so the broadcast reaches its receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        // Unlock lifts the Wi-Fi restriction but leaves uninstall blocking in place.
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))

        KioskLockdown.reengageAfterAdmin(app)
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
    }
}
