/*
 * Tests of SmartChargingOverlay and its SmartChargingManager against a MockWebServer that plays
 * the ESP32 board. The board answers discovery with two channels, and status with channel 0 at 15%
 * and on and channel 1 at 95% and off. Any other path gets an ok reply. Every request is recorded
 * as "METHOD path body". Board replies arrive off the main thread, so until() alternates short
 * sleeps with draining the main looper until the rows or toasts show the result. Slots can be
 * preloaded by writing the overlay's preferences directly, with a version number that selects
 * migration.
 */
package com.garbevel

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** SmartChargingOverlay and SmartChargingManager against a MockWebServer board. */
@RunWith(RobolectricTestRunner::class)
class SmartChargingTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server's thread adds to this list while the test reads it, so it is synchronized.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())  // "METHOD path body"
    private val server = MockWebServer()
    private var overlay: SmartChargingOverlay? = null

    private fun channel(i: Int, battery: Int, relay: String) =
        """{"channel_index":$i,"battery":$battery,"relay":"$relay","min_threshold":30,"max_threshold":90,"manual_override":false}"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // trim drops the trailing space when the body is empty, so a plain GET is recorded
                // as "GET /v2/discover".
                requests += "${request.method} ${request.path} ${request.body.readUtf8()}".trim()
                return MockResponse().setBody(when (request.requestUrl!!.encodedPath) {
                    "/v2/discover" -> """{"channels":[{"channel_index":0,"slot_id":"slot1"},{"channel_index":1,"slot_id":"slot2"}]}"""
                    "/status" -> """{"charging":{"channels":[${channel(0, 15, "ON")},${channel(1, 95, "OFF")}]}}"""
                    else -> """{"ok":true}"""
                })
            }
        }
        server.start()
        // Both the board and the licence server point at the mock server, so every request the
        // overlay makes is recorded.
        AppState.setEsp32Base(ctx, "http://127.0.0.1:${server.port}")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
    }

    @After fun tearDown() {
        // The overlay is destroyed before the server shuts down.
        overlay?.destroy()
        server.shutdown()
    }

    /**
     * Checks the condition every 10 ms and drains the main looper each time, so callbacks posted
     * from board replies run. After 5 s it fails and lists every request the board saw.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; board saw $requests" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    /**
     * Collects TextView texts depth first in child order. Buttons are TextViews, so their labels
     * are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the overlay as the admin panel does and returns its window. */
    private fun show(): View {
        overlay = SmartChargingOverlay(ctx).also { it.show() }
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay's own window is the one holding the slots container. Other windows, such as
        // notices and confirmations, are skipped.
        return windows().first { it.findViewById<View>(R.id.slotsContainer) != null }
    }

    private fun row(root: View, i: Int): View = root.findViewById<LinearLayout>(R.id.slotsContainer).getChildAt(i)
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The version is written alongside the slots. Version 1 makes the overlay migrate the store,
     * while version 2 is read as it is.
     */
    private fun storeSlots(version: Int, slots: String) {
        ctx.getSharedPreferences("smart_charging_prefs", Context.MODE_PRIVATE).edit()
            .putString("slots_json", slots).putInt("smart_charging_prefs_version", version).commit()
    }

    /** A v2 store with channel 1 only; the overlay's first poll brings it online. */
    private fun showOnlineSlot(): View {
        // Battery -1 starts the slot with no reading. The board's status for channel 1 (95%, relay
        // off) then shows as "Idle (95%)".
        storeSlots(2, """[{"slotId":"Right","channelIndex":1,"battery":-1,"minThreshold":30,"maxThreshold":90}]""")
        val root = show()
        until("slot online") { text(row(root, 0), R.id.tvStatusPill) == "Idle (95%)" }
        return root
    }

    @Test fun detectThenStatusFillTheRows() {
        val root = show()
        assertEquals("ESP32: http://127.0.0.1:${server.port}", root.findViewById<TextView>(R.id.tvEsp32Url).text.toString())
        // Showing the overlay also starts BatterySenderService.
        assertEquals(BatterySenderService::class.java.name,
            shadowOf(ctx as Application).nextStartedService.component!!.className)

        root.findViewById<Button>(R.id.btnDetectChannels).performClick()
        until("detected rows") { root.findViewById<LinearLayout>(R.id.slotsContainer).childCount == 2 && row(root, 1).findViewById<View>(R.id.etSlotId) != null }
        assertEquals("Channels detected", ShadowToast.getTextOfLatestToast())
        // Detected rows start as "Offline" until a status poll fills them.
        assertEquals("Offline", text(row(root, 0), R.id.tvStatusPill))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))  // next poll round
        // Channel 0 at 15% with the relay on reads "Charging (15%)". Channel 1 at 95% with the
        // relay off reads "Idle (95%)".
        until("status in rows") { text(row(root, 1), R.id.tvStatusPill) == "Idle (95%)" && text(row(root, 0), R.id.tvStatusPill) == "Charging (15%)" }
        val first = row(root, 0)
        // Slot ids come from the discovery reply. The badge and battery text come from the channel
        // index and the status reply.
        assertEquals(listOf("slot1", "ch0", "15%"), listOf(text(first, R.id.etSlotId), text(first, R.id.tvChannelBadge), text(first, R.id.tvBattery)))
        assertEquals(15, first.findViewById<ProgressBar>(R.id.progressBattery).progress)
        assertEquals(listOf("slot2", "ch1", "95%"), listOf(text(row(root, 1), R.id.etSlotId), text(row(root, 1), R.id.tvChannelBadge), text(row(root, 1), R.id.tvBattery)))
        assertTrue(requests.contains("GET /v2/discover"))
    }

    @Test fun thresholdsNeedMinBelowMaxAndReachTheBoard() {
        val root = showOnlineSlot()
        fun apply(min: String, max: String) {
            val r = row(root, 0)
            r.findViewById<EditText>(R.id.etMinThreshold).setText(min)
            r.findViewById<EditText>(R.id.etMaxThreshold).setText(max)
            r.findViewById<Button>(R.id.btnSetThresholds).performClick()
        }
        // Equal values are refused, since min must be strictly below max, and the stored minimum
        // stays 30.
        apply("80", "80")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Min must be less than Max", ShadowToast.getTextOfLatestToast())
        assertEquals(30, overlay!!.chargingManager.getSlots()[0].minThreshold)

        apply("20", "85")
        until("thresholds saved") { ShadowToast.getTextOfLatestToast() == "Thresholds saved" }
        // Exactly one threshold request reaches the board, with the channel in the query and min
        // and max in the JSON body. The new values are also written to the stored slots.
        assertEquals(listOf("""POST /set-threshold?channel=1 {"min":20,"max":85}"""), requests.filter { "/set-threshold" in it })
        val stored = JSONArray(ctx.getSharedPreferences("smart_charging_prefs", Context.MODE_PRIVATE).getString("slots_json", null)).getJSONObject(0)
        assertEquals(listOf(20, 85), listOf(stored.getInt("minThreshold"), stored.getInt("maxThreshold")))
    }

    @Test fun forceOnSetsManualOverride() {
        val root = showOnlineSlot()
        assertFalse(overlay!!.chargingManager.getSlots()[0].manualOverride)
        row(root, 0).findViewById<Button>(R.id.btnForceOn).performClick()
        until("relay forced on") { ShadowToast.getTextOfLatestToast() == "Relay forced ON" }
        assertTrue(requests.any { it.startsWith("POST /relay/on?channel=1") })
        val slot = overlay!!.chargingManager.getSlots()[0]
        assertTrue(slot.manualOverride && slot.isCharging)
        // Forcing the relay on sets manual override, and the row reads "Charging" even though the
        // board last reported channel 1 as off.
        assertEquals("Charging (95%)", text(row(root, 0), R.id.tvStatusPill))
    }

    @Test fun removeAsksFirstAndTheOthersKeepTheirChannels() {
        storeSlots(2, """[{"slotId":"Left","channelIndex":0},{"slotId":"Right","channelIndex":1}]""")
        val root = show()
        row(root, 0).findViewById<Button>(R.id.btnRemoveSlot).performClick()
        // The confirmation is the newest window. Its texts read title, message, No, Yes, and the
        // slot stays until Yes is tapped.
        val confirm = windows().last() as ViewGroup
        assertEquals(listOf("Remove Channel", "Remove 'Left'?", "No", "Yes"), texts(confirm))
        assertEquals(2, overlay!!.chargingManager.getSlots().size)

        ((confirm.getChildAt(2) as ViewGroup).getChildAt(1) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After removal, "Right" keeps channel 1 instead of being renumbered, and the first row
        // now shows ch1.
        assertEquals(listOf("Right" to 1), overlay!!.chargingManager.getSlots().map { it.slotId to it.channelIndex })
        assertEquals("ch1", text(row(root, 0), R.id.tvChannelBadge))
    }

    @Test fun v1StoreMigratesAndReportsTheConflictingIp() {
        // A version 1 store lists slots by address instead of channel. Channels are given in list
        // order, so Left becomes 0 and Right becomes 1.
        storeSlots(1, """[{"slotId":"Left","ipAddress":"192.168.0.70","battery":40,"minThreshold":25,"maxThreshold":80},
                          {"slotId":"Right","ipAddress":"127.0.0.1"}]""")
        show()
        val notices = windows().map { texts(it).joinToString(" ") }.filter { "Slot Migration" in it }
        assertEquals(1, notices.size)  // "Right" had the ESP32's own host: no conflict
        // Only Left gets a migration notice, because its old address differs from the board's
        // host.
        assertTrue(notices[0], "Slot 'Left' (old IP: 192.168.0.70) mapped to channel 0" in notices[0])

        val prefs = ctx.getSharedPreferences("smart_charging_prefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("smart_charging_prefs_version", 0))
        val stored = JSONArray(prefs.getString("slots_json", null))
        val left: JSONObject = stored.getJSONObject(0)
        // The migrated store is version 2, keeps Left's thresholds and drops the address field.
        assertEquals(listOf("Left", 0, 25, 80, false), listOf(left.getString("slotId"), left.getInt("channelIndex"),
            left.getInt("minThreshold"), left.getInt("maxThreshold"), left.has("ipAddress")))
        assertEquals(1, stored.getJSONObject(1).getInt("channelIndex"))
    }
}
