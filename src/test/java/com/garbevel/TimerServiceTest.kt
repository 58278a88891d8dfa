/*
 * Runs TimerService end to end, with MockWebServer answering as the board and the licence server.
 * It covers countdown expiry, coin credit from pulse-count changes and from the local coin server,
 * the lease status that enables the coin button, and the PIN gate on the admin panel. Rig owns the
 * server, the service controller and the view helpers. Building a Rig resets AppState and points
 * both endpoints at its server, and JUnit makes a new instance for each test, so each test starts
 * clean and calls start() itself. Tests that depend on HTTP polling wait in real time with
 * waitFor. The countdown test only advances the paused looper clock.
 */
package com.garbevel

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** TimerService started as Android starts it, with MockWebServer as the ESP32 board. */
@RunWith(RobolectricTestRunner::class)
class TimerServiceTest {
    /**
     * The init block starts the server and rewires AppState as soon as the test instance exists.
     */
    private val rig = Rig()

    /**
     * Destroys the service before shutting down the server it polls.
     */
    @After fun tearDown() = rig.stop()

    @Test fun countdownReachingZeroEndsTheSession() {
        // The checkpoint is enabled, so the end of the session must schedule checkpoint work.
        AppState.setCheckpointEnabled(rig.ctx, true)
        AppState.secondsLeft = 3
        rig.start()
        // Two seconds of looper time take the timer from 3 to 1, one tick per second.
        rig.looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, AppState.secondsLeft)
        assertFalse(rig.shows("⏰ Time's up"))
        // The third tick reaches zero and ends the session.
        rig.looper.idleFor(Duration.ofSeconds(1))
        assertFalse(AppState.timerRunning)
        assertTrue(rig.shows("⏰ Time's up"))
        // Looks for a queued main-thread message whose dump mentions CheckpointManager's class
        // name.
        assertTrue("checkpoint scheduled", CheckpointManager::class.java.name in rig.mainQueue())
        // The end of the session also starts LauncherActivity.
        assertEquals(LauncherActivity::class.java.name, shadowOf(rig.ctx).nextStartedActivity?.component?.className)
    }

    @Test fun creditDeltaCreditsTheRatesSecondsAndRecordsEarnings() {
        rig.start()
        // Compared as a difference from this starting total, not as an absolute.
        val before = EarningsStore.lifetimeTotal()
        // Two polls at the initial count of 10 come before any change, so only the later rise of 7
        // is credited.
        rig.waitFor("first contact") { rig.count("/credit") >= 2 }
        rig.pulses.set(17) // 7 pesos: one 5-peso rate (1800 s) and two 1-peso rates (360 s)
        rig.waitFor("credit") { AppState.secondsLeft > 0 }
        // 1800 + 2 × 360 = 2520 seconds.
        assertEquals(1800 + 2 * 360, AppState.secondsLeft)
        assertEquals(before + 7, EarningsStore.lifetimeTotal())
        assertFalse(rig.shows("⏰ Time's up"))
    }

    @Test fun coinServerGetCoinAddsTime() {
        rig.start()
        // The coin server replies with the seconds it credited. Two pesos at the 1-peso rate of
        // 360 s give 720 s.
        assertEquals("OK:720s", URL("http://127.0.0.1:${TimerService.COIN_SERVER_PORT}/coin?amount=2").readText())
        // Waits rather than assuming the credit is already in AppState when the reply arrives.
        rig.waitFor("credit") { AppState.secondsLeft > 0 }
        assertEquals(720, AppState.secondsLeft)
    }

    @Test fun leaseStatusDrivesTheCoinButtonAndFailsOpenAfterThreeFailedPolls() {
        val other = """{"is_free":false,"owner_tablet_id":"tab-2","lease_remaining_secs":42,"is_self":false}"""
        rig.owner = other
        rig.start()
        // The coin button is the only Button across all overlays.
        val btn = rig.views().filterIsInstance<Button>().single()
        rig.waitFor("held by another") { !btn.isEnabled }
        // The label shows the holder's id and the remaining lease seconds from the reply.
        assertEquals("⏳ In use by tab-2 — 42s", btn.text.toString())
        rig.owner = """{"is_free":false,"owner_tablet_id":"me","lease_remaining_secs":42,"is_self":true}"""
        rig.waitFor("held by this tablet") { btn.isEnabled }
        rig.owner = other
        rig.waitFor("held by another") { !btn.isEnabled }
        rig.owner = null
        // Counts /owner requests from here, so the failures are counted rather than earlier
        // successes.
        val fails = rig.count("/owner")
        rig.waitFor("two failed polls") { rig.count("/owner") >= fails + 2 }
        // After two failed polls the button is still disabled.
        assertFalse(btn.isEnabled)
        // A later failed poll re-enables the button.
        rig.waitFor("fail-open") { btn.isEnabled }
        assertEquals("🪙 Insert Coin", btn.text.toString())
    }

    @Test fun tripleTapOnTheBubbleOpensTheAdminPanelOnlyWithTheAdminPin() {
        AppState.secondsLeft = 600
        rig.start()
        val bubble = rig.overlays().single { it is TextView }
        // Two taps open nothing, so only the bubble overlay remains.
        repeat(2) { tap(bubble) }
        assertEquals(1, rig.overlays().size)
        tap(bubble)
        // The third tap opened the PIN pad, which is now the top overlay.
        rig.enterPin("9999")
        assertTrue(rig.shows("❌ Wrong PIN"))
        assertFalse(rig.shows("⚙️ GarbeVel Admin"))
        // The correct PIN opens the panel and removes the error text.
        rig.enterPin("1234")
        assertTrue(rig.shows("⚙️ GarbeVel Admin"))
        assertFalse(rig.shows("❌ Wrong PIN"))
    }

    private fun tap(v: View) {
        // Sends down and up with the same timestamp, making a tap with no movement or hold.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }
}

/**
 * One MockWebServer as the ESP32 board (/credit, /owner, /accept) and as the licence server,
 * which refuses like the stand-in; AppState points at it. start() creates TimerService as Android does.
 */
internal class Rig {
    val ctx: Application = ApplicationProvider.getApplicationContext()
    val looper = shadowOf(Looper.getMainLooper())
    /**
     * The pulse count that /credit reports. Tests raise it to simulate inserted coins.
     */
    val pulses = AtomicLong(10)
    /**
     * Sent as the accepting flag in every /credit reply.
     */
    @Volatile var accepting = true
    /** Body of /owner; null answers 500. */
    @Volatile var owner: String? = """{"is_free":true}"""
    /**
     * Each request is stored as "<path> <body>". The list is synchronized because the dispatcher
     * runs on the server's threads while tests read it.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Strips the query string so that routing uses only the path.
                val path = request.path!!.substringBefore('?')
                requests += "$path ${request.body.readUtf8()}"
                return when (path) {
                    "/credit" -> MockResponse().setBody("""{"pulse_count":${pulses.get()},"boot_epoch":77,"accepting":$accepting}""")
                    "/owner" -> owner?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
                    "/accept" -> MockResponse().setBody("""{"ok":true}""")
                    "/heartbeat" -> MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"device not licensed"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }
    /**
     * Null until start(). stop() then skips destroying when no service was created.
     */
    private var controller: ServiceController<TimerService>? = null

    /**
     * Runs when the test instance is built, so a test can adjust AppState afterwards and before
     * start().
     */
    init {
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        server.start()
        AppState.setEsp32Base(ctx, "http://127.0.0.1:${server.port}")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
    }

    /**
     * Creates the service through onCreate and keeps its controller for overlays() and stop(). It
     * then idles so work posted during creation runs.
     */
    fun start(): TimerService =
        Robolectric.buildService(TimerService::class.java).create().also { controller = it; looper.idle() }.get()

    fun stop() {
        controller?.destroy()
        server.shutdown()
    }

    /** Requests seen so far that start with "<path> <body>". */
    fun count(prefix: String): Int = synchronized(requests) { requests.count { it.startsWith(prefix) } }

    /** Idles the main looper until [cond] holds, for up to 15 s of real time. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // 750 rounds of 20 ms make up the 15 s limit. The condition is checked before each sleep,
        // so a condition that already holds returns at once.
        repeat(750) { if (cond()) return; Thread.sleep(20); looper.idle() }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Throws if start() has not been called.
     */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(controller!!.get().wm).views

    fun views(): List<View> = overlays().flatMap { all(it) }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    fun shows(text: String): Boolean = views().any { it is TextView && it.text.toString() == text }

    /** Taps [pin] and OK on the PIN pad overlay on top. */
    fun enterPin(pin: String) {
        // The pad must be the top overlay when this is called.
        val pad = overlays().last()
        (pin.map { it.toString() } + "OK").forEach { KioskUi.find(pad, it).performClick() }
        looper.idle()
    }

    /** The main looper's queue as Looper.dump prints it (each message with its callback's class). */
    fun mainQueue(): String = StringBuilder().also { sb -> Looper.getMainLooper().dump({ sb.appendLine(it) }, "") }.toString()
}
