/*
 * Tests of the broadcast receivers: boot start-up, the scheduled auto-reboot, uninstalling over
 * adb, and the emergency PIN reset. DevicePolicyManager's reboot and clearDeviceOwnerApp are
 * replaced by RecordingDpm, which appends each call to a shared list that setUp clears. Broadcasts
 * go through the system with this package set, so the manifest's receivers handle them. The boot
 * test instead calls onReceive directly.
 */
package com.garbevel

import android.app.AlarmManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReceiversTest.RecordingDpm::class])
class ReceiversTest {

    /** Robolectric leaves reboot and clearDeviceOwnerApp unshadowed: record them. */
    @Implements(DevicePolicyManager::class)
    class RecordingDpm : ShadowDevicePolicyManager() {
        @Implementation protected fun reboot(admin: ComponentName) { calls += "reboot ${admin.className}" }
        @Implementation protected fun clearDeviceOwnerApp(pkg: String) { calls += "clearDeviceOwnerApp $pkg" }
        /**
         * The list lives in the companion so the tests can read what the shadow recorded. It
         * persists across tests until setUp clears it.
         */
        companion object { val calls = mutableListOf<String>() }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val admin = ComponentName(app, PisoDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        AppState.setEsp32Base(app, "http://127.0.0.1:9"); AppState.setLicenseServer(app, "http://127.0.0.1:9")
        RecordingDpm.calls.clear()
    }

    /** Delivered by Robolectric to the receivers the manifest declares. */
    private fun broadcast(i: Intent) {
        app.sendBroadcast(i.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun bootStartsBothServicesAndTheLauncherAndIgnoresOtherActions() {
        val sa = shadowOf(app)
        AppState.setAutoRebootEnabled(app, true)
        // An action other than boot or package replacement starts no service and schedules no
        // alarm.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(sa.nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService removes each start in order, so TimerService must be started before
        // BatterySenderService.
        assertEquals(TimerService::class.java.name, sa.nextStartedService?.component?.className)
        assertEquals(BatterySenderService::class.java.name, sa.nextStartedService?.component?.className)
        assertNotNull(alarms.peekNextScheduledAlarm())
        // The launcher is started only after a delay, so the looper is advanced 1.5 s before
        // checking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(LauncherActivity::class.java.name, sa.nextStartedActivity?.component?.className)

        // A package replacement restarts the timer service but opens no launcher.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(TimerService::class.java.name, sa.nextStartedService?.component?.className)
        assertNull(sa.nextStartedActivity)
    }

    @Test fun autoRebootSkipsDuringASessionAndRebootsWhenIdleAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        AppState.setAutoRebootEnabled(app, true)
        AutoReboot.rescheduleIfEnabled(app)
        // The broadcast intent is taken out of the alarm's PendingIntent so the test can deliver
        // it at once instead of waiting for the alarm.
        val fire = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent

        // While a session has time left, the alarm reboots nothing and stays scheduled.
        AppState.secondsLeft = 60
        broadcast(fire)
        assertTrue(RecordingDpm.calls.isEmpty())
        assertNotNull(alarms.peekNextScheduledAlarm())

        AppState.secondsLeft = 0
        broadcast(fire)
        assertEquals(listOf("reboot ${PisoDeviceAdminReceiver::class.java.name}"), RecordingDpm.calls)
    }

    @Test fun adbUninstallClearsDeviceOwnerOnlyWithTheAdminPin() {
        shadowOf(dpm).setDeviceOwner(admin)
        // Engaging lockdown as device owner blocks uninstalling this app. A broadcast with a wrong
        // PIN leaves the block in place and calls nothing.
        KioskLockdown.engage(app)
        broadcast(Intent(AdbUninstallReceiver.ACTION).putExtra("pin", "4321"))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertTrue(RecordingDpm.calls.isEmpty())

        // The right PIN lifts the uninstall block and the Wi-Fi restriction and gives up device
        // ownership.
        broadcast(Intent(AdbUninstallReceiver.ACTION).putExtra("pin", "1234"))
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
        assertFalse(app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        assertEquals(listOf("clearDeviceOwnerApp ${app.packageName}"), RecordingDpm.calls)
    }

    @Test fun emergencyBroadcastResetsThePinOnlyWithTheAdbSecret() {
        AppState.setEmergencyAdbSecret(app, "5ecret")
        AppState.setAdminPin(app, "9999")
        val resetPin = Intent(EmergencyUnlock.ACTION_EMERGENCY_UNLOCK).putExtra("action", "reset_pin")
        // A wrong secret leaves the PIN at 9999. The right one resets it to 1234 and appends
        // PIN_RESET to the recovery log.
        broadcast(Intent(resetPin).putExtra(EmergencyUnlock.EXTRA_SECRET, "6ecret"))
        assertEquals("9999", AppState.getAdminPin(app))

        broadcast(Intent(resetPin).putExtra(EmergencyUnlock.EXTRA_SECRET, "5ecret"))
        assertEquals("1234", AppState.getAdminPin(app))
        assertTrue(AppState.getRecoveryEventLog(app).endsWith("PIN_RESET"))
    }
}
