/*
 * Drives EarningsOverlay on a running TimerService and checks its totals, its manual day edits,
 * the sync button and QR pairing against EarningsStore, EarningsCloudConfig and a MockWebServer
 * acting as the cloud. The server answers each path from a per-path queue filled by reply(), so a
 * test queues exactly the cloud answers it expects and every other request gets 404. open() shows
 * the overlay and keeps its root view from the window manager, and the helpers then search that
 * tree by text prefix, hint or type. setUp clears pairing and the dirty flag, so each test starts
 * unpaired.
 */
package com.garbevel

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garbevel.cloud.EarningsCloudConfig
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** EarningsOverlay opened as the admin panel opens it, on a running TimerService. */
@RunWith(RobolectricTestRunner::class)
class EarningsOverlayTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()   // licence server = cloud base URL
    /**
     * Per-path FIFO queues of canned answers, guarded by synchronized because the dispatcher runs
     * on server threads.
     */
    private val replies = mutableMapOf<String, ArrayDeque<MockResponse>>()
    /**
     * Only requests that received a queued answer are recorded, and a missing Authorization header
     * shows as "null".
     */
    private val cloudCalls = Collections.synchronizedList(mutableListOf<String>())  // "path bearer"
    private lateinit var service: ServiceController<TimerService>
    private lateinit var root: View

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // removeFirstOrNull consumes one answer per request, so two queued /sync_earnings
                // replies serve two calls in order.
                val reply = synchronized(replies) { replies[request.path]?.removeFirstOrNull() }
                    ?: return MockResponse().setResponseCode(404)   // heartbeat, coin queue
                cloudCalls += "${request.path} ${request.getHeader("Authorization")}"
                return reply
            }
        }
        server.start()
        AppState.setEsp32Base(ctx, "http://127.0.0.1:9")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
        // Puts the shared timer state back to idle before the service is created.
        AppState.secondsLeft = 0; AppState.timerRunning = false; AppState.isFreeMode = false
        service = Robolectric.buildService(TimerService::class.java).create()
        EarningsCloudConfig.clearPairing()
        EarningsStore.clearDirty()
    }

    @After fun tearDown() {
        // Only closes the overlay when open() ran, since root is lateinit.
        if (::root.isInitialized) KioskUi.find(root, "✕ Close").performClick()
        service.destroy()
        server.shutdown()
    }

    private fun open() {
        EarningsOverlay(service.get()).show()
        shadowOf(Looper.getMainLooper()).idle()
        // Takes the newest view added to the window manager as the overlay's root.
        root = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views.last()
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Returns the first TextView whose text starts with prefix, and throws NoSuchElementException
     * when none does, which fails the test.
     */
    private fun text(prefix: String) = all(root).filterIsInstance<TextView>().map { it.text.toString() }.first { it.startsWith(prefix) }
    private fun input(hint: String) = all(root).filterIsInstance<EditText>().first { it.hint == hint }
    /**
     * Reads every ₱ amount from the Today text and drops thousands separators, so "₱1,234" gives
     * 1234; the totals test expects the order today, week, month, year, lifetime.
     */
    private fun amounts() = Regex("₱([\\d,]+)").findAll(text("Today")).map { it.groupValues[1].replace(",", "").toLong() }.toList()

    private fun reply(path: String, code: Int, body: String) =
        synchronized(replies) { replies.getOrPut(path) { ArrayDeque() }.add(MockResponse().setResponseCode(code).setBody(body)) }

    /**
     * Builds a three-part token of a base64url header, a payload holding only exp in seconds, and
     * the literal sig; no real signature is computed.
     */
    private fun jwt(expSec: Long) = listOf("""{"alg":"HS256"}""", """{"exp":$expSec}""", "sig")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

    @Test fun totalsMatchTheStoreAfterCoins() {
        val before = EarningsStore.snapshot()
        EarningsStore.recordCoin(5); EarningsStore.recordCoin(10)
        open()
        val s = EarningsStore.snapshot()
        assertEquals(before.lifetime + 15, s.lifetime)
        // The four Int totals, widened to Long, plus lifetime must match the five amounts in
        // display order.
        assertEquals(listOf(s.today, s.week, s.month, s.year).map { it.toLong() } + s.lifetime, amounts())
        // The first 16 characters of the first record's ISO time, with T replaced by a space, give
        // precision to the minute.
        assertTrue(text("Today").endsWith("Tracking since " + s.firstRecordIso!!.take(16).replace('T', ' ')))
        val today = EarningsStore.dailySeries(1).single().date
        assertEquals("$today   ₱${s.today}", text("$today "))   // newest history row
        // The filled dot is what the button shows after recordCoin, with setUp having cleared the
        // dirty flag.
        assertEquals("Sync ●", text("Sync"))
    }

    @Test fun setNeedsTheAmountTwiceAddAddsAndZeroRemovesTheDay() {
        open()
        // Relies on the Set row's date being the first text that starts with "20"; the next line
        // checks it against today's daily series entry.
        val day = text("20")   // the Set row's date: today in Manila
        assertEquals(EarningsStore.dailySeries(1).single().date, day)
        // Lifetime without today's amount, so the sums below hold whatever today held before.
        val lifetime0 = EarningsStore.lifetimeTotal() - EarningsStore.getAmountForDate(day)
        fun set(a: String, b: String) {
            input("₱ amount").setText(a); input("₱ again").setText(b)
            KioskUi.find(root, "Set").performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // "Saved ✓" back to "Set"
        }
        val before = EarningsStore.getAmountForDate(day)
        set("50", "60")
        // A mismatched pair must leave the stored amount untouched.
        assertEquals("⚠ The two amounts do not match", text("⚠"))
        assertEquals(before, EarningsStore.getAmountForDate(day))
        set("50", "50")
        assertEquals(50, EarningsStore.getAmountForDate(day))
        assertEquals(lifetime0 + 50, EarningsStore.lifetimeTotal())
        // amounts()[0] is today and amounts()[4] is lifetime.
        assertEquals(50L, amounts()[0]); assertEquals(lifetime0 + 50, amounts()[4])

        val add = input("+₱")   // first row: today
        add.setText("7")
        // Searches only the row that holds the input, so the Add button of today's row is clicked:
        // 50 plus 7 gives 57.
        KioskUi.find(add.parent as View, "Add").performClick()
        assertEquals(57, EarningsStore.getAmountForDate(day))
        assertEquals("✅ Added ₱7 to today ($day)", text("✅"))
        assertEquals("$day   ₱57", text("$day "))

        set("0", "0")
        // After zero is entered twice the day reads 0 and lifetime falls back to lifetime0.
        assertEquals(0, EarningsStore.getAmountForDate(day))
        assertEquals(lifetime0, EarningsStore.lifetimeTotal())
        assertEquals("✅ $day removed", text("✅"))
    }

    @Test fun syncButtonRetriesOnceAfterUnauthorized() {
        val now = System.currentTimeMillis() / 1000
        val fresh = jwt(now + 3600)
        EarningsCloudConfig.storeTokens(jwt(now - 60), "r1")   // expired: the sync refreshes it first
        reply("/refresh_token", 200, """{"access_token":"$fresh","refresh_token":"r2"}""")
        // The first sync is refused with 401 and the second, queued behind it, succeeds, so the
        // test expects exactly one retry.
        reply("/sync_earnings", 401, """{"error":"UNAUTHORIZED"}""")
        reply("/sync_earnings", 200, """{"synced_count":30,"server_time_iso":"2025-06-01T00:00:00Z"}""")
        open()
        assertEquals("☁ Paired (token expired) · never synced", text("☁"))
        val sync = all(root).filterIsInstance<Button>().first { it.text.startsWith("Sync") }
        sync.performClick()
        val end = System.currentTimeMillis() + 5000
        // Polls up to 5 s for the button's success label, idling the main looper between checks.
        while (sync.text != "Sync ✓" && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("Sync ✓", sync.text.toString())
        // The refresh carries no Authorization header, and both sync calls use the refreshed
        // token, so the retry does not refresh again.
        assertEquals(listOf("/refresh_token null", "/sync_earnings Bearer $fresh", "/sync_earnings Bearer $fresh"), cloudCalls)
        // The status line shows the server_time_iso from the successful reply.
        assertEquals("☁ Paired · last sync 2025-06-01T00:00:00Z", text("☁"))
    }

    @Test fun pairShowsASignedQrWithItsCountdownRefreshesAndPairsOnceClaimed() {
        // The only queued status answer is unclaimed, so later polls get 404 until the claim is
        // queued.
        reply("/pairing_status", 200, """{"claimed":false}""")
        open()
        assertEquals("☁ Not paired", text("☁"))
        KioskUi.find(root, "Pair").performClick()
        val qr = all(root).filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        val panel = qr.parent as ViewGroup
        // Assumes the countdown is the second child of the QR's panel.
        val countdown = panel.getChildAt(1) as TextView
        assertEquals(View.VISIBLE, panel.visibility)
        fun until(what: () -> Boolean) {   // the countdown and the claim polling run in overlayScope (IO)
            val end = System.nanoTime() + 10_000_000_000L
            while (!what() && System.nanoTime() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(what())
        }
        fun claimCheck(not: String?): String {   // the code the overlay asks /pairing_status about, checked against the QR
            // takeRequest consumes the server's request log in order, so a later call resumes
            // after the requests earlier calls read; other paths are skipped, and not skips polls
            // still asking about the previous code.
            val code = generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.filter { it.path == "/pairing_status" }
                .map { JSONObject(it.body.readUtf8()).getString("code") }.first { it != not }
            val bmp = (qr.drawable as BitmapDrawable).bitmap
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            val pure = mapOf(DecodeHintType.PURE_BARCODE to true)   // the default finder search misses some clean codes
            // The decoded QR text must equal the polled code, so what the screen shows and what is
            // polled agree.
            assertEquals(code, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), pure).text)
            return code
        }
        // Waits until the countdown shows 4 or 5 minutes left before reading the code.
        until { countdown.text.matches(Regex("Expires in [45]:\\d\\d")) }
        val code = claimCheck(null)
        // The code is base64url JSON carrying device_hash, nonce, exp_unix_ms and sig.
        val t = JSONObject(String(Base64.decode(code, Base64.URL_SAFE)))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("garbevel-test-only-pairing-key!!".toByteArray(), "HmacSHA256")) }
        // The HMAC-SHA256 input is device_hash, nonce and exp_unix_ms joined with no separator,
        // and the assertion compares its lowercase hex.
        val sig = mac.doFinal("${t.getString("device_hash")}${t.getString("nonce")}${t.getLong("exp_unix_ms")}".toByteArray())
        assertEquals(sig.joinToString("") { "%02x".format(it) }, t.getString("sig"))   // test secret of src/test/resources
        assertEquals(service.get().licenseManager.getDeviceHashPublic(), t.getString("device_hash"))
        // Expiry lies five minutes ahead, allowing up to 10 s spent since the code was made.
        assertTrue(t.getLong("exp_unix_ms") - System.currentTimeMillis() in 290_000L..300_000L)

        KioskUi.find(root, "Refresh").performClick()   // a new code; its first check finds nothing queued
        val code2 = claimCheck(code)
        // A refreshed code must carry a new nonce.
        assertNotEquals(JSONObject(String(Base64.decode(code2, Base64.URL_SAFE))).getString("nonce"), t.getString("nonce"))
        val access = jwt(System.currentTimeMillis() / 1000 + 3600)
        reply("/pairing_status", 200, """{"claimed":true,"access_token":"$access","refresh_token":"r1"}""")
        until { all(root).any { it is TextView && it.text == "✅ Paired with the cloud" } }
        // Claiming hides the QR panel and stores the returned tokens, which gives PAIRED_OK.
        assertEquals(View.GONE, panel.visibility)
        assertEquals(EarningsCloudConfig.PairingState.PAIRED_OK, EarningsCloudConfig.pairingState)
        assertEquals(access, EarningsCloudConfig.accessToken)
        assertEquals("☁ Paired · never synced", text("☁"))
    }
}
