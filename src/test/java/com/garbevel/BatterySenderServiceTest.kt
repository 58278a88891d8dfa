/*
 * Checks that an ACTION_SEND_NOW broadcast makes BatterySenderService post the phone's battery
 * capacity once for each slot saved in the smart charging preferences, addressed by that slot's
 * channel index. A MockWebServer serves both configured base URLs and records every request. The
 * test then polls the main looper until the expected posts arrive or the time limit passes, and
 * compares the sorted record.
 */
package com.garbevel

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BatterySenderService posts the phone's battery to each saved slot's channel. */
@RunWith(RobolectricTestRunner::class)
class BatterySenderServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Synchronized because MockWebServer calls the dispatcher on its own threads while the test
     * thread reads the list.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each entry is "method path body", so the assertion checks the channel query and
                // the JSON body together.
                requests += "${request.method} ${request.path} ${request.body.readUtf8()}"
                return MockResponse().setBody("""{"ok":true}""")
            }
        }
    }

    @After fun tearDown() = server.shutdown()

    @Test fun sendNowPostsOneRequestPerSlotToItsChannel() {
        server.start()
        AppState.setEsp32Base(ctx, "http://127.0.0.1:${server.port}")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
        // This capacity becomes the 57 in each expected body.
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        // As SmartChargingManager saves them; channel 1 was removed, so the channels are 0 and 2.
        ctx.getSharedPreferences("smart_charging_prefs", Context.MODE_PRIVATE).edit()
            .putString("slots_json", """[{"slotId":"a","channelIndex":0},{"slotId":"b","channelIndex":2}]""").commit()

        val service = Robolectric.buildService(BatterySenderService::class.java).create()
        ctx.sendBroadcast(Intent(BatterySenderService.ACTION_SEND_NOW).setPackage(ctx.packageName))
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s for both posts, idling the main looper between polls so main-thread work
        // can run.
        while (requests.size < 2 && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The extra 200 ms lets any surplus request land, so a third post would fail the
        // assertion.
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        service.destroy()

        // Sorted because the two posts may arrive in either order.
        assertEquals(listOf("""POST /battery?channel=0 {"battery":57}""", """POST /battery?channel=2 {"battery":57}"""), requests.sorted())
    }
}
