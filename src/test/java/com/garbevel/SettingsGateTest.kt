/*
 * Tests of the settings gate, the PIN overlay that covers locked settings screens. They reach it
 * in two ways: SettingsInterceptorActivity receiving a settings intent, and SettingsWatchdog
 * seeing a settings activity come to the foreground in usage events. A TimerService is created
 * before every test and destroyed after it. Overlays are found by their title text among the
 * application window manager's views. A right PIN opens a timed admin window that lifts lockdown
 * restrictions and silences the watchdog until ADMIN_WINDOW_MS has passed.
 */
package com.garbevel

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The settings gate, from SettingsInterceptorActivity and from SettingsWatchdog, and the admin window. */
@RunWith(RobolectricTestRunner::class)
class SettingsGateTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the main looper's shadow again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var service: ServiceController<TimerService>

    @Before fun setUp() {
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        AppState.setEsp32Base(app, "http://127.0.0.1:9")
        AppState.setLicenseServer(app, "http://127.0.0.1:9")
        service = Robolectric.buildService(TimerService::class.java).create()
        looper.idle()
    }

    @After fun tearDown() { service.destroy() }

    /** The overlays showing [title]. */
    private fun overlays(title: String): List<View> {
        // Draining the looper first lets pending posts add or remove windows before they are read.
        looper.idle()
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        // find throws when a window lacks the title, so runCatching turns it into a filter that
        // keeps only windows containing that exact text.
        return views.filter { runCatching { KioskUi.find(it, title) }.isSuccess }
    }

    private fun type(pad: View, pin: String) = (pin.map { it.toString() } + "OK").forEach { KioskUi.find(pad, it).performClick() }

    /**
     * A null action builds an Intent without an action.
     */
    private fun intercept(action: String?) =
        Robolectric.buildActivity(SettingsInterceptorActivity::class.java, Intent(action)).setup().get()

    /**
     * Reports an activity as resumed half a second ago. The package comes from the class name:
     * "com.android.settings.Settings$VpnSettingsActivity" is cut at '$' and then at its last '.',
     * which gives "com.android.settings".
     */
    private fun foreground(cls: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(cls.substringBefore('$').substringBeforeLast('.'))
            .setClass(cls).setTimeStamp(System.currentTimeMillis() - 500).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())

    @Test fun interceptorGatesWifiSettingsAndFinishesWithoutAction() {
        // With no action the interceptor finishes and starts nothing.
        assertTrue(intercept(null).isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(intercept(Settings.ACTION_WIFI_SETTINGS).isFinishing)
        // A gated action finishes the interceptor and sends the renter to the launcher. The gate
        // appears within 120 ms.
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        looper.idleFor(Duration.ofMillis(120))
        assertEquals(1, overlays("🔒 Wi-Fi settings is locked").size)
        // While a gate is up, another intercepted screen adds none.
        intercept(Settings.ACTION_VPN_SETTINGS)
        looper.idleFor(Duration.ofMillis(120))
        assertTrue(overlays("🔒 VPN is locked").isEmpty())
    }

    @Test fun watchdogGatesAGatedScreenOnceAndCancelGoesToTheLauncher() {
        foreground("com.android.settings.Settings\$VpnSettingsActivity")
        // Three seconds of looper time give the watchdog time to see the event and raise one gate.
        looper.idleFor(Duration.ofSeconds(3))
        val gate = overlays("🔒 VPN is locked").single()

        KioskUi.find(gate, "Cancel").performClick()
        val launcher = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launcher.component?.className)
        // Cancel starts the launcher with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(launcher.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The same foreground event is not gated again once the renter has left it.
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(overlays("🔒 VPN is locked").isEmpty())
    }

    @Test fun rightPinOpensTheAdminWindowUntilItEnds() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val um = app.getSystemService(UserManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, PisoDeviceAdminReceiver::class.java))
        // Lockdown as device owner sets DISALLOW_CONFIG_WIFI, which the right PIN must lift.
        KioskLockdown.engage(app)
        intercept(Settings.ACTION_WIFI_SETTINGS)
        // The launcher start from intercept is cleared, so the next started activity is the
        // reopened settings screen.
        shadowOf(app).clearNextStartedActivities()
        looper.idleFor(Duration.ofMillis(120))

        // The right PIN removes the gate and lifts the restriction. It reopens Wi-Fi settings in
        // the settings package and shows an admin-window chip.
        type(overlays("🔒 Wi-Fi settings is locked").single(), AppState.getAdminPin(app))
        assertTrue(overlays("🔒 Wi-Fi settings is locked").isEmpty())
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, reopened.action)
        assertEquals("com.android.settings", reopened.`package`)
        val chip = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<TextView>().single { it.text.startsWith("🔓 Admin window") }
        // The watchdog stays silent while the window is open.
        foreground("com.android.settings.Settings\$WifiSettingsActivity")
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(overlays("🔒 Wi-Fi settings is locked").isEmpty())

        // Once ADMIN_WINDOW_MS has passed, the restriction returns and the chip is removed.
        looper.idleFor(Duration.ofMillis(SettingsWatchdog.ADMIN_WINDOW_MS))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        assertFalse(Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.contains(chip))
    }

    @Test fun wrongPinLeavesTheGateUp() {
        intercept(Settings.ACTION_WIFI_SETTINGS)
        shadowOf(app).clearNextStartedActivities()
        looper.idleFor(Duration.ofMillis(120))
        val gate = overlays("🔒 Wi-Fi settings is locked").single()

        type(gate, "9999")
        // The same gate view stays up, now showing the wrong-PIN line, and no activity is started.
        assertEquals(listOf(gate), overlays("🔒 Wi-Fi settings is locked"))
        assertEquals(View.VISIBLE, KioskUi.find(gate, "❌ Wrong PIN").visibility)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
