package com.garbevel

import android.content.Context
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garbevel.cloud.EarningsCloudConfig
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Jobs 27 and 29: EarningsOverlay opened as the admin panel opens it, on a running TimerService. */
@RunWith(RobolectricTestRunner::class)
class EarningsOverlayTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()   // licence server = cloud base URL
    private val replies = mutableMapOf<String, ArrayDeque<MockResponse>>()
    private val cloudCalls = Collections.synchronizedList(mutableListOf<String>())  // "path bearer"
    private lateinit var service: ServiceController<TimerService>
    private lateinit var root: View

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val reply = synchronized(replies) { replies[request.path]?.removeFirstOrNull() }
                    ?: return MockResponse().setResponseCode(404)   // heartbeat, coin queue
                cloudCalls += "${request.path} ${request.getHeader("Authorization")}"
                return reply
            }
        }
        server.start()
        AppState.setEsp32Base(ctx, "http://127.0.0.1:9")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        // The singleton keeps the first test's context (and so its licence server URL): forget it.
        EarningsCloudConfig::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        service = Robolectric.buildService(TimerService::class.java).create()
        EarningsCloudConfig.clearPairing()
        EarningsStore.clearDirty()
    }

    @After fun tearDown() {
        if (::root.isInitialized) KioskUi.find(root, "✕ Close").performClick()
        service.destroy()
        server.shutdown()
    }

    private fun open() {
        EarningsOverlay(service.get()).show()
        shadowOf(Looper.getMainLooper()).idle()
        root = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views.last()
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun text(prefix: String) = all(root).filterIsInstance<TextView>().map { it.text.toString() }.first { it.startsWith(prefix) }
    private fun input(hint: String) = all(root).filterIsInstance<EditText>().first { it.hint == hint }
    private fun amounts() = Regex("₱([\\d,]+)").findAll(text("Today")).map { it.groupValues[1].replace(",", "").toLong() }.toList()

    private fun reply(path: String, code: Int, body: String) =
        synchronized(replies) { replies.getOrPut(path) { ArrayDeque() }.add(MockResponse().setResponseCode(code).setBody(body)) }

    private fun jwt(expSec: Long) = listOf("""{"alg":"HS256"}""", """{"exp":$expSec}""", "sig")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

    @Test fun totalsMatchTheStoreAfterCoins() {
        val before = EarningsStore.snapshot()
        EarningsStore.recordCoin(5); EarningsStore.recordCoin(10)
        open()
        val s = EarningsStore.snapshot()
        assertEquals(before.lifetime + 15, s.lifetime)
        assertEquals(listOf(s.today, s.week, s.month, s.year).map { it.toLong() } + s.lifetime, amounts())
        assertTrue(text("Today").endsWith("Tracking since " + s.firstRecordIso!!.take(16).replace('T', ' ')))
        val today = EarningsStore.dailySeries(1).single().date
        assertEquals("$today   ₱${s.today}", text("$today "))   // newest history row
        assertEquals("Sync ●", text("Sync"))
    }

    @Test fun setNeedsTheAmountTwiceAddAddsAndZeroRemovesTheDay() {
        open()
        val day = text("20")   // the Set row's date: today in Manila
        assertEquals(EarningsStore.dailySeries(1).single().date, day)
        val lifetime0 = EarningsStore.lifetimeTotal() - EarningsStore.getAmountForDate(day)
        fun set(a: String, b: String) {
            input("₱ amount").setText(a); input("₱ again").setText(b)
            KioskUi.find(root, "Set").performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // "Saved ✓" back to "Set"
        }
        val before = EarningsStore.getAmountForDate(day)
        set("50", "60")
        assertEquals("⚠ The two amounts do not match", text("⚠"))
        assertEquals(before, EarningsStore.getAmountForDate(day))
        set("50", "50")
        assertEquals(50, EarningsStore.getAmountForDate(day))
        assertEquals(lifetime0 + 50, EarningsStore.lifetimeTotal())
        assertEquals(50L, amounts()[0]); assertEquals(lifetime0 + 50, amounts()[4])

        val add = input("+₱")   // first row: today
        add.setText("7")
        KioskUi.find(add.parent as View, "Add").performClick()
        assertEquals(57, EarningsStore.getAmountForDate(day))
        assertEquals("✅ Added ₱7 to today ($day)", text("✅"))
        assertEquals("$day   ₱57", text("$day "))

        set("0", "0")
        assertEquals(0, EarningsStore.getAmountForDate(day))
        assertEquals(lifetime0, EarningsStore.lifetimeTotal())
        assertEquals("✅ $day removed", text("✅"))
    }

    @Test fun syncButtonRetriesOnceAfterUnauthorized() {
        val now = System.currentTimeMillis() / 1000
        val fresh = jwt(now + 3600)
        EarningsCloudConfig.storeTokens(jwt(now - 60), "r1")   // expired: the sync refreshes it first
        reply("/refresh_token", 200, """{"access_token":"$fresh","refresh_token":"r2"}""")
        reply("/sync_earnings", 401, """{"error":"UNAUTHORIZED"}""")
        reply("/sync_earnings", 200, """{"synced_count":30,"server_time_iso":"2025-06-01T00:00:00Z"}""")
        open()
        assertEquals("☁ Paired (token expired) · never synced", text("☁"))
        val sync = all(root).filterIsInstance<Button>().first { it.text.startsWith("Sync") }
        sync.performClick()
        val end = System.currentTimeMillis() + 5000
        while (sync.text != "Sync ✓" && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("Sync ✓", sync.text.toString())
        assertEquals(listOf("/refresh_token null", "/sync_earnings Bearer $fresh", "/sync_earnings Bearer $fresh"), cloudCalls)
        assertEquals("☁ Paired · last sync 2025-06-01T00:00:00Z", text("☁"))
    }
}
