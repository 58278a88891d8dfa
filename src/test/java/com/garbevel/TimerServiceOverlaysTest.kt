/*
 * Drives each admin overlay that TimerService adds through its own window manager, under
 * Robolectric. Each test builds the service through its real lifecycle with start(), opens an
 * overlay, finds views by their label and clicks or edits them, then checks what reached AppState,
 * the alarm manager, broadcasts, toasts or the screen. The shadow window manager keeps overlays in
 * the order they were added, so the last one is treated as the overlay on top, and the helpers
 * walk its view tree recursively. Time-based behaviour runs on the paused main looper and is moved
 * forward with idle or idleFor. The one exception is the factory-reset hold, which also waits in
 * real time. AppState fields, both server addresses and the static wipe list are reset in setUp
 * because tests share them.
 */
package com.garbevel

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Calendar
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The admin overlays, each opened on a TimerService created as Android creates it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimerServiceOverlaysTest.WipeRecordingDpm::class])
class TimerServiceOverlaysTest {

    /** Robolectric counts only wipeData(flags); API 28+ calls wipeData(flags, reason). */
    @Implements(DevicePolicyManager::class)
    class WipeRecordingDpm : ShadowDevicePolicyManager() {
        /**
         * Records each two-argument wipe as "<flags> <reason>". This lets the factory-reset test
         * compare the exact flags and reason that were passed.
         */
        @Implementation protected fun wipeData(flags: Int, reason: CharSequence) { wipes += "$flags $reason" }
        /**
         * Kept in the companion so every shadow instance writes to one list. setUp clears it
         * because the list outlives a single test.
         */
        companion object { val wipes = mutableListOf<String>() }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shadow of the main looper. Tests call idle or idleFor on it to run posted work and to
     * advance the paused clock that drives countdowns and delayed updates.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Assigned only by start(). tearDown checks isInitialized, so a test that fails before start()
     * does not fail a second time on teardown.
     */
    private lateinit var controller: ServiceController<TimerService>
    /**
     * A getter, so it always reads the service from the current controller.
     */
    private val svc get() = controller.get()

    /**
     * Clears the timer, running flag and free mode, and points both servers at a local address. No
     * test then inherits another test's session or endpoints.
     */
    @Before fun setUp() {
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        AppState.setEsp32Base(app, "http://127.0.0.1:9"); AppState.setLicenseServer(app, "http://127.0.0.1:9")
        WipeRecordingDpm.wipes.clear()
    }

    /**
     * Destroys the service only when the test created one.
     */
    @After fun tearDown() { if (::controller.isInitialized) controller.destroy() }

    /**
     * Runs onCreate the way the system would. It then drains the looper so views and work posted
     * during creation exist before any overlay is opened.
     */
    private fun start() { controller = Robolectric.buildService(TimerService::class.java).create(); looper.idle() }

    /**
     * Views the service added through its own window manager, read from Robolectric's shadow of
     * that manager in insertion order.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(svc.wm).views
    /**
     * Flattens a view and all its descendants depth-first, with the view itself first. A view that
     * is not a ViewGroup yields only itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * The most recently added overlay. It throws if no overlay is open.
     */
    private fun top(): View = overlays().last()
    private inline fun <reified T : View> inTop(): List<T> = all(top()).filterIsInstance<T>()
    /**
     * Clicks the view with this exact label inside the top overlay. It then drains the looper so
     * work posted by the click finishes before the next assertion.
     */
    private fun click(text: String) { KioskUi.find(top(), text).performClick(); looper.idle() }
    /**
     * Searches every overlay, not just the top one. Tests use the negated form to prove an overlay
     * was removed.
     */
    private fun shows(text: String) = overlays().flatMap { all(it) }.any { it is TextView && it.text.toString() == text }
    /**
     * Converts dp to pixels with the test display's density, truncating, so the result compares
     * against sizes the service sets in dp.
     */
    private fun px(dp: Int) = (dp * app.resources.displayMetrics.density).toInt()

    @Test fun soundSettingsSaveWritesTheSpinnerChoicesAndCloseDropsThem() {
        start()
        svc.showSoundSettingsOverlayPublic(); looper.idle()
        val spinners = inTop<Spinner>()
        assertEquals(listOf("5 s", "1 s", "10 s", "1 s"), spinners.map { it.selectedItem.toString() }) // AppState defaults
        // Picks positions 0, 3, 5 and 0. After Save these read back as 3 s, 3000 ms, 60 s and 500
        // ms, in the order of the four getters checked below.
        spinners.zip(listOf(0, 3, 5, 0)).forEach { (s, pos) -> s.setSelection(pos) }
        // Gives the spinners' selection callbacks time to run before a button is pressed.
        looper.idleFor(Duration.ofMillis(100))
        click("Close")
        // Close discards the edits, so beep start keeps its default of 5.
        assertEquals(5, AppState.getBeepStartSecs(app))

        // Reopens the overlay, so the spinners start again from the stored values.
        svc.showSoundSettingsOverlay(); looper.idle()
        inTop<Spinner>().zip(listOf(0, 3, 5, 0)).forEach { (s, pos) -> s.setSelection(pos) }
        looper.idleFor(Duration.ofMillis(100))
        click("Save")
        assertEquals(listOf(3, 3000, 60, 500),
            listOf(AppState.getBeepStartSecs(app), AppState.getBeepIntervalMs(app), AppState.getToneStartSecs(app), AppState.getToneIntervalMs(app)))
        // Save also closes the overlay.
        assertFalse(shows("🔊 Sound Settings"))
    }

    @Test fun bubbleSlidersResizeAndFadeTheLiveBubble() {
        start()
        // Right after start, the bubble is the only top-level overlay that is itself a TextView.
        val bubble = overlays().single { it is TextView } as TextView
        svc.showBubbleSizeOverlay(); looper.idle()
        // There are three sliders, and the middle one is not exercised here.
        val (size, _, alpha) = inTop<SeekBar>()
        // Size progress 90 is expected to become 120 dp, and alpha progress 40 an alpha of 0.4.
        size.progress = 90
        alpha.progress = 40
        // Lets the posted size and alpha updates reach the bubble.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(120, AppState.getBubbleSizeDp(app))
        assertTrue(shows("120 dp"))
        // Checked on the bubble that was already on screen, so the live view is resized rather
        // than replaced.
        assertEquals(px(120), bubble.width)
        assertEquals(px(120), bubble.height)
        assertEquals(0.4f, bubble.alpha, 0.001f)
    }

    @Test fun iconSliderStoresTheSizeResizesThePreviewAndAsksTheLauncherToRegrid() {
        start()
        svc.showIconSizeOverlay(); looper.idle()
        // Setting progress calls the listener synchronously, so the stored size is checked without
        // idling.
        inTop<SeekBar>().single().progress = 100
        assertEquals(100, AppState.getIconSize(app))
        assertTrue(shows("120 dp"))
        // Every preview icon takes the new width.
        assertTrue(inTop<ImageView>().all { it.layoutParams.width == px(120) })
        // The reload broadcast must be addressed to this app's package only.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.garbevel.RELOAD_APPS" && it.`package` == app.packageName })
    }

    @Test fun autoRebootCancelKeepsItOffAndSaveSchedulesTheAlarm() {
        start()
        // Shadow of the service's alarm manager, used to see what Save scheduled.
        val alarms = shadowOf(svc.getSystemService(AlarmManager::class.java))
        // Turns the switch on and sets both pickers to 6. The Save case expects this to schedule
        // 06:30, so the minute picker's value is not the minute itself.
        fun pick() { inTop<Switch>().single().isChecked = true; inTop<NumberPicker>().let { (h, m) -> h.value = 6; m.value = 6 } }
        svc.showAutoRebootSettingsOverlay(); looper.idle()
        // Cancel must leave the stored setting off and schedule nothing, even though the switch
        // was flipped on screen.
        pick(); click("Cancel")
        assertFalse(AppState.isAutoRebootEnabled(app))
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(shows("🔁 Auto-Reboot"))

        svc.showAutoRebootSettingsOverlay(); looper.idle()
        pick(); click("Save")
        assertTrue(AppState.isAutoRebootEnabled(app))
        // Throws if Save scheduled no alarm.
        val alarm = alarms.peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(6, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // The alarm's PendingIntent must target AutoRebootReceiver.
        assertEquals(AutoRebootReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertFalse(shows("🔁 Auto-Reboot"))
    }

    @Test fun checkpointStatusFollowsTheSwitchAndTheDelayAndSaveStoresThem() {
        start()
        svc.showCheckpointSettingsOverlay(); looper.idle()
        val sw = inTop<Switch>().single()
        val delay = inTop<EditText>().single()
        assertTrue(shows("⏸ Off — nothing is wiped after a session"))
        // The status text follows the switch at once, without Save. The delay field starts at 10
        // seconds.
        sw.performClick()
        assertTrue(shows("✅ Renter data is wiped 10s after each session ends"))
        // An empty delay replaces the status with a prompt.
        delay.setText("")
        assertTrue(shows("⚠️ Enter the delay in seconds"))
        delay.setText("45")
        assertTrue(shows("✅ Renter data is wiped 45s after each session ends"))
        click("Save")
        assertTrue(AppState.isCheckpointEnabled(app))
        assertEquals(45, AppState.getCheckpointDelaySecs(app))
    }

    /** The hold is timed with System.currentTimeMillis, so real time passes here. */
    private fun holdReset(ms: Long) {
        svc.showCheckpointSettingsOverlay(); looper.idle()
        // Opens the confirmation overlay, which becomes the new top.
        click("⚠️ Factory Reset (hold to confirm)")
        val btn = KioskUi.find(top(), "HOLD TO RESET")
        // Both touch events reuse this one timestamp. Only the time between them in real time
        // matters to the hold.
        val t = SystemClock.uptimeMillis()
        // Presses without lifting, which starts the hold.
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val end = System.currentTimeMillis() + ms
        // Sleeps 30 ms of real time and advances the looper 33 ms on each round. Posted progress
        // updates then keep pace with the wall-clock hold.
        while (System.currentTimeMillis() < end) { Thread.sleep(30); looper.idleFor(Duration.ofMillis(33)) }
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // Gives the release, and any reset attempt, time to post their toast and close the
        // overlay.
        looper.idleFor(Duration.ofMillis(500))
    }

    @Test fun factoryResetNeedsTheFullHoldAndDeviceOwner() {
        start()
        // One second is too short, so the hold is cancelled.
        holdReset(1000)
        assertTrue(shows("⚠️ Factory Reset"))
        // The progress bar falls back to 0 after an early release.
        assertEquals(0, inTop<ProgressBar>().single().progress)
        assertEquals("Released early — factory reset cancelled", ShadowToast.getTextOfLatestToast())
        // Closes this overlay so the next holdReset opens a fresh one.
        click("Cancel")

        holdReset(5300) // not Device Owner: triggerFactoryReset refuses
        assertFalse(shows("⚠️ Factory Reset"))
        assertEquals("⚠️ Factory reset needs Device Owner", ShadowToast.getTextOfLatestToast())
        // No wipe reached the device policy manager.
        assertTrue(WipeRecordingDpm.wipes.isEmpty())

        // Makes the app device owner, so the next full hold reaches wipeData.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, PisoDeviceAdminReceiver::class.java))
        holdReset(5300)
        // Exactly one wipe is expected, with flags 1 and this reason.
        assertEquals(listOf("1 GarbeVel admin initiated factory reset"), WipeRecordingDpm.wipes)
    }

    @Test fun bluetoothScanListsThePairedDeviceOnceAndTappingItConnects() {
        // Grants the connect and scan permissions before the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The paired device is bonded. The found device below is not.
        val paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also {
            shadowOf(it).setName("Speaker"); shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
        val found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB").also { shadowOf(it).setName("Phone") }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(paired))
        start()
        svc.showBluetoothOverlay(); looper.idle()
        click("🔍 Scan Devices")
        // The paired device also arrives as a discovery result, so the list must not add it a
        // second time.
        for (d in listOf(paired, found)) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d))
        looper.idle()
        // Finishing discovery is what updates the button label with the count.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(shows("🔍 Scan Devices (2 found)"))
        assertEquals(2, inTop<RecyclerView>().single().adapter!!.itemCount)
        // Speaker appears once even though it came from both the bonded set and the scan.
        assertEquals(1, all(top()).count { it is TextView && it.text.toString() == "Speaker" })
        (KioskUi.find(top(), "Speaker").parent as View).performClick()
        looper.idle()
        // The status line names the connected device.
        assertTrue(shows("Bluetooth: ON • Speaker"))
    }

    /**
     * Uses ReceiversTest.RecordingDpm as a policy-manager shadow; this test clears and reads its
     * shared call list.
     */
    @Test @Config(shadows = [ReceiversTest.RecordingDpm::class])
    fun uninstallConfirmReleasesDeviceOwnerAndOpensTheSystemUninstaller() {
        // The call list is static, so it is cleared first.
        ReceiversTest.RecordingDpm.calls.clear()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, PisoDeviceAdminReceiver::class.java))
        start()
        svc.showUninstallConfirm(); looper.idle()
        // Cancel only closes the dialog. The single call recorded later shows it released nothing.
        click("Cancel"); assertFalse(shows("🗑 Uninstall GarbeVel"))
        svc.showUninstallConfirm(); looper.idle()
        // Drops earlier starts so that nextStartedActivity is the uninstaller.
        shadowOf(app).clearNextStartedActivities()
        click("Uninstall")
        // Device ownership is released for this package.
        assertEquals(listOf("clearDeviceOwnerApp com.garbevel"), ReceiversTest.RecordingDpm.calls)
        val i = shadowOf(app).nextStartedActivity
        // Opens the system uninstaller for this package through ACTION_DELETE.
        assertEquals(listOf(Intent.ACTION_DELETE, "package:com.garbevel"), listOf(i.action, i.dataString))
        assertFalse(shows("🗑 Uninstall GarbeVel"))
    }

    @Test fun emergencyMenuResetSetsTheAdminPinTo1234() {
        // Sets a PIN other than 1234 so the reset can be observed.
        AppState.setAdminPin(app, "9999")
        start()
        svc.showEmergencyMenuOverlay(); looper.idle()
        click("🔑 Reset admin PIN to 1234")
        assertEquals("1234", AppState.getAdminPin(app))
        // The menu closes itself after the reset.
        assertFalse(shows("🚨 Emergency Menu"))
    }

    @Test fun nuclearCountdownFiresAfterTenTicksAndNotAfterCancel() {
        AppState.setAdminPin(app, "9999")
        start()
        // The nuclear reset is detected by its entry in the recovery event log.
        fun nuked() = AppState.getRecoveryEventLog(app).contains("NUCLEAR_RESET")
        svc.showEmergencyMenuOverlay(); looper.idle()
        click("💥 Nuclear reset")
        // The menu is replaced by a countdown that starts at 10.
        assertFalse(shows("🚨 Emergency Menu"))
        assertTrue(shows("Firing in 10…"))
        looper.idleFor(Duration.ofSeconds(3))
        click("Cancel")
        // Cancelled after 3 s. A further 15 s passes, well beyond the original deadline, without
        // firing.
        looper.idleFor(Duration.ofSeconds(15))
        assertFalse(nuked())
        assertFalse(shows("💥 Nuclear Reset"))

        svc.showEmergencyMenuOverlay(); looper.idle()
        click("💥 Nuclear reset")
        // After 9 s the countdown reads 1 and has not fired yet.
        looper.idleFor(Duration.ofSeconds(9))
        assertTrue(shows("Firing in 1…"))
        assertFalse(nuked())
        // Another 1.5 s carries it past the last tick.
        looper.idleFor(Duration.ofMillis(1500))
        assertTrue(nuked())
        // The nuclear reset also puts the admin PIN back to 1234.
        assertEquals("1234", AppState.getAdminPin(app))
        assertFalse(shows("💥 Nuclear Reset"))
    }
}
