/*
 * Robolectric tests of the launcher activity: which apps the grid lists and in what order, lock
 * badges and label layout at different icon sizes, PIN-gated launching and hiding, the admin
 * panel's time button, the link to a running TimerService's overlays, and the hand-offs to setup
 * and from the kiosk activity. setUp resets the shared AppState and registers three fake
 * launchable apps. Each test builds the activity through launcher(), which drains the main looper
 * so posted work has run. It then reads the grid either by binding the real adapter or through the
 * laid-out RecyclerView children.
 */
package com.garbevel

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        // AppState keeps these values between tests in the same process, so each one the tests
        // read is reset before every test.
        AppState.secondsLeft = 600; AppState.timerRunning = false; AppState.isFreeMode = false
        // Both the board and the licence server point at a loopback port, so any request the
        // activity makes stays on this machine.
        AppState.setEsp32Base(app, "http://127.0.0.1:9"); AppState.setLicenseServer(app, "http://127.0.0.1:9")
        // Without overlay permission the launcher goes to setup instead, as
        // withoutOverlayPermissionTheLauncherGoesToSetup checks.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Only "Banana" is capitalised. A sort that ignores case gives apple, Banana, cherry,
        // while a case-sensitive sort would put Banana first, so these labels show which sort the
        // grid uses.
        for ((pkg, label) in listOf("com.x.banana" to "Banana", "com.x.apple" to "apple", "com.x.cherry" to "cherry")) {
            val cn = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(cn).nonLocalizedLabel = label
            shadowOf(app.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The trailing idle runs anything
     * those steps posted.
     */
    private fun launcher(): LauncherActivity =
        Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The grid's tiles, bound by the real adapter. */
    private fun tiles(a: LauncherActivity): List<AppGridAdapter.VH> {
        val rv = a.findViewById<RecyclerView>(R.id.rvApps)
        val adapter = rv.adapter as AppGridAdapter
        // A fresh holder is created and bound for every position instead of reading the
        // RecyclerView's children, so every item is checked even if layout has not placed it. View
        // type 0 is passed for all of them.
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) } }
    }

    /**
     * first throws NoSuchElementException if no tile shows the label.
     */
    private fun tile(a: LauncherActivity, label: String) = tiles(a).first { it.label.text.toString() == label }.itemView

    private fun labels(a: LauncherActivity) = tiles(a).map { it.label.text.toString() }

    @Test fun gridLeavesOutHiddenAppsAndThisAppSortedIgnoringCase() {
        // cherry is hidden and banana is locked. The grid should drop cherry, and of the remaining
        // tiles only Banana should show the lock badge.
        AppState.setHiddenApps(app, setOf("com.x.cherry"))
        AppState.setLockedApps(app, setOf("com.x.banana"))
        val tiles = tiles(launcher())
        assertEquals(listOf("apple", "Banana"), tiles.map { it.label.text.toString() })
        assertEquals(listOf(View.GONE, View.VISIBLE), tiles.map { it.lockBadge.visibility })
    }

    /**
     * Unlike tiles(), this reads the holders the RecyclerView actually laid out. It checks that
     * each label keeps a positive height at both the smallest and the largest icon size.
     */
    @Test fun laidOutTilesShowEachAppsNameUnderItsIconAtSmallAndLargeIconSizes() {
        AppState.setIconSize(app, 20)
        val a = launcher()
        val rv = a.findViewById<RecyclerView>(R.id.rvApps)
        for (size in listOf(20, 90)) {
            AppState.setIconSize(app, size)
            // The reload broadcast carries this package so it reaches the activity's receiver.
            // idle() delivers it and runs the re-layout.
            app.sendBroadcast(Intent(LauncherActivity.ACTION_RELOAD_APPS).setPackage(app.packageName)); idle()
            val shown = (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as AppGridAdapter.VH }
            assertEquals(listOf("apple", "Banana", "cherry"), shown.map { it.label.text.toString() })
            shown.forEach { assertTrue("size $size: ${it.label.text} is ${it.label.height} px tall", it.label.height > 0) }
        }
    }

    @Test fun lockedAppOpensOnlyAfterTheRightPinAndNotWithoutTime() {
        AppState.setLockedApps(app, setOf("com.x.apple"))
        val a = launcher()
        // With no time left, tapping a locked app opens no PIN dialog at all.
        AppState.secondsLeft = 0
        tile(a, "apple").performClick()
        assertNull(ShadowDialog.getLatestDialog())

        AppState.secondsLeft = 600
        tile(a, "apple").performClick()
        // Cancelling first shows that the tile can be tapped again afterwards. enterPin then works
        // on the newly opened dialog, since it always takes the latest one.
        KioskUi.find(ShadowDialog.getLatestDialog().window!!.decorView, "Cancel").performClick()
        tile(a, "apple").performClick()
        // A wrong PIN keeps the pad open and starts nothing. The right PIN, 1234 here, launches
        // the locked app.
        KioskUi.enterPin("9999")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        KioskUi.enterPin("1234")
        assertEquals("com.x.apple", shadowOf(a).nextStartedActivity?.component?.packageName)
    }

    @Test fun hidingAnAppAfterTheAdminPinRemovesItFromTheGrid() {
        val a = launcher()
        tile(a, "apple").performLongClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the long-press options is the hide action. It still needs the PIN, so apple
        // stays in the grid until then.
        options.listView.performItemClick(null, 0, 0)
        idle()
        assertTrue("apple" in labels(a))
        KioskUi.enterPin("1234")
        assertTrue(AppState.isHidden(app, "com.x.apple"))
        assertEquals(listOf("Banana", "cherry"), labels(a))
    }

    @Test fun adminPanelPlus30MinutesAdds1800Seconds() {
        val a = launcher()
        // A long press on the root asks for the PIN and then shows the admin panel.
        a.findViewById<View>(R.id.rootLayout).performLongClick()
        KioskUi.enterPin("1234")
        val panel = a.findViewById<View>(R.id.adminPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        a.findViewById<View>(R.id.btnAdd30Admin).performClick()
        // 600 seconds from setUp plus 1800 for thirty minutes gives 2400. The panel closes after
        // the button is used.
        assertEquals(2400, AppState.secondsLeft)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test fun launcherDrivesTheRunningTimerServiceAndShieldsTheShadeWhileTimeIsLeft() {
        // 3725 seconds is 1 h 2 min 5 s, which the header shows as 01:02:05.
        AppState.secondsLeft = 3725
        // The shield is hidden first, so isShowing afterwards proves the launcher raised it
        // because time is left.
        StatusBarShield.hide(app)
        val svc = Robolectric.buildService(TimerService::class.java).create()
        val a = launcher()
        val header = a.findViewById<TextView>(R.id.tvHeaderTimer)
        assertEquals("⏱ 01:02:05", header.text.toString())
        assertEquals(0xFF00E5FF.toInt(), header.currentTextColor)
        assertTrue(StatusBarShield.isShowing)

        // These are the windows the service added. The bubble is the only TextView among them, and
        // the restore dot is counted as a plain View.
        fun views() = Shadow.extract<ShadowWindowManagerImpl>(svc.get().wm).views
        fun plain() = views().count { it.javaClass == View::class.java }
        val bubble = views().single { it is TextView }
        val plainBefore = plain()
        a.findViewById<Switch>(R.id.switchBubbleVisible).isChecked = false
        assertFalse(bubble in views())
        assertEquals(plainBefore + 1, plain()) // the restore dot

        AppState.setIconSize(app, 100)
        app.sendBroadcast(Intent(LauncherActivity.ACTION_RELOAD_APPS).setPackage(app.packageName)); idle()
        // After a reload at icon size 100, the grid's span count follows AppState's column count
        // for that size.
        assertEquals(AppState.getIconGridColumns(app), (a.findViewById<RecyclerView>(R.id.rvApps).layoutManager as GridLayoutManager).spanCount)

        // Three taps on the header admin button open a PIN pad as the service's newest window.
        // Typing the PIN there makes the service show its fullscreen view.
        repeat(3) { a.findViewById<View>(R.id.btnHeaderAdmin).performClick() }
        idle()
        val pad = views().last()
        ("1234".map { it.toString() } + "OK").forEach { KioskUi.find(pad, it).performClick() }
        idle()
        assertNotNull(svc.get().fullscreenView)
        // The service is destroyed so its overlays do not carry over into other tests.
        svc.destroy()
    }

    @Test fun withoutOverlayPermissionTheLauncherGoesToSetup() {
        ShadowSettings.setCanDrawOverlays(false)
        // Only create() runs here, because the redirect to setup and finish() happen during
        // creation.
        val a = Robolectric.buildActivity(LauncherActivity::class.java).create().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun kioskActivityOpensTheLauncherAndFinishes() {
        // KioskActivity does nothing but start the launcher and finish.
        val k = Robolectric.buildActivity(KioskActivity::class.java).create().get()
        assertEquals(LauncherActivity::class.java.name, shadowOf(k).nextStartedActivity?.component?.className)
        assertTrue(k.isFinishing)
    }
}
