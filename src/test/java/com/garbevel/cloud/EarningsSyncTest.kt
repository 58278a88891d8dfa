/*
 * Checks cloud earnings sync: how the pairing state follows the stored tokens, what syncNow sends
 * and clears, which Result EarningsSyncWorker returns in each case, and that recording a coin
 * while the service exists enqueues unique sync work. Tokens are built in the test as three
 * base64url parts whose payload carries only exp, so expiry is set relative to the current time.
 * setUp starts a fresh MockWebServer as the licence server, which receives the sync requests,
 * reinitialises both stores and clears pairing. Tests queue the server's replies in order with
 * reply() and count the requests it served.
 */
package com.garbevel.cloud

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.garbevel.AppState
import com.garbevel.EarningsStore
import com.garbevel.TimerService
import com.garbevel.cloud.EarningsCloudConfig.PairingState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Pairing state, syncNow against a MockWebServer cloud, EarningsSyncWorker and its enqueueing. */
@RunWith(RobolectricTestRunner::class)
class EarningsSyncTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * In seconds, to match the exp claim.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        server.start()
        AppState.setEsp32Base(ctx, "http://127.0.0.1:9")
        AppState.setLicenseServer(ctx, "http://127.0.0.1:${server.port}")
        EarningsStore.init(ctx)
        EarningsCloudConfig.init(ctx)
        EarningsCloudConfig.clearPairing()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Builds a header, a payload with exp and a literal signature, each base64url-encoded without
     * padding or line breaks and joined with dots.
     */
    private fun jwt(expSec: Long) = listOf("""{"alg":"HS256"}""", """{"exp":$expSec}""", "sig")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

    /**
     * Queues one reply. The server answers requests with queued replies in order, one each.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun pairingStateFollowsTheTokens() {
        assertEquals(PairingState.UNPAIRED, EarningsCloudConfig.pairingState)
        EarningsCloudConfig.storeTokens(jwt(now + 3600), "r1")
        assertEquals(PairingState.PAIRED_OK, EarningsCloudConfig.pairingState)
        EarningsCloudConfig.storeTokens(jwt(now - 60), "r1")
        assertEquals(PairingState.PAIRED_TOKEN_EXPIRED, EarningsCloudConfig.pairingState)
        EarningsCloudConfig.storeTokens("not-a-jwt", "r1")
        // A token whose payload cannot be read counts as expired, not as unpaired.
        assertEquals(PairingState.PAIRED_TOKEN_EXPIRED, EarningsCloudConfig.pairingState)
        EarningsCloudConfig.clearPairing()
        assertEquals(PairingState.UNPAIRED, EarningsCloudConfig.pairingState)
    }

    @Test fun syncNowSkipsWhenUnpairedAndClearsDirtyOnSuccess() {
        // Makes the store dirty before the unpaired attempt.
        EarningsStore.recordCoin(5)
        assertTrue(runBlocking { EarningsSyncManager.syncNow("hash1", true) } is EarningsSyncManager.SyncResult.Skipped)
        // Skipping sends no request and leaves the dirty flag set.
        assertEquals(0, server.requestCount)
        assertTrue(EarningsStore.isDirty())

        val token = jwt(now + 3600)
        EarningsCloudConfig.storeTokens(token, "r1")
        reply(200, """{"synced_count":365,"server_time_iso":"2025-06-01T00:00:00Z"}""")
        assertEquals(EarningsSyncManager.SyncResult.Success(365, "2025-06-01T00:00:00Z"),
            runBlocking { EarningsSyncManager.syncNow("hash1", true) })
        assertFalse(EarningsStore.isDirty())
        assertEquals("2025-06-01T00:00:00Z", EarningsCloudConfig.lastSync)
        val req = server.takeRequest()
        assertEquals("/sync_earnings", req.path)
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val body = JSONObject(req.body.readUtf8())
        // The last entry is expected to be the single day from dailySeries(1), carrying its stored
        // amount.
        val last = body.getJSONArray("entries").let { it.getJSONObject(it.length() - 1) }
        assertEquals("hash1", body.getString("device_hash"))
        assertEquals(EarningsStore.dailySeries(1).single().date, last.getString("date"))
        assertEquals(EarningsStore.getAmountForDate(last.getString("date")), last.getInt("php"))
    }

    @Test fun workerRetryRules() {
        fun work(attempt: Int = 0) = runBlocking {
            // Runs doWork directly with the chosen attempt count, outside WorkManager.
            TestListenableWorkerBuilder<EarningsSyncWorker>(ctx).setRunAttemptCount(attempt).build().doWork()
        }
        assertEquals(Result.success(), work())              // unpaired: nothing to retry
        EarningsCloudConfig.storeTokens(jwt(now + 3600), "r1")
        assertEquals(Result.failure(), work())              // paired but no cached device hash
        EarningsCloudConfig.deviceHashCache = "hash1"
        assertEquals(Result.success(), work(attempt = 10))  // the chain gives up after 10 attempts
        // None of the first three cases reached the server.
        assertEquals(0, server.requestCount)
        reply(429, """{"error":"RATE_LIMITED"}""")
        // A rate-limited reply asks for a retry.
        assertEquals(Result.retry(), work())
        reply(403, """{"error":"DEVICE_NOT_OWNED"}""")
        // A device that is not owned fails permanently and clears pairing.
        assertEquals(Result.failure(), work())
        assertEquals(PairingState.UNPAIRED, EarningsCloudConfig.pairingState)
        assertEquals(2, server.requestCount)
    }

    @Test fun dirtyEarningsEnqueueTheSyncWorker() {
        // Installs WorkManager's test implementation so the enqueued work can be queried here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Moves the licence server off the mock server.
        AppState.setLicenseServer(ctx, "http://127.0.0.1:9")
        val service = Robolectric.buildService(TimerService::class.java).create()
        // Starts clean, so the recordCoin below is what makes the store dirty.
        EarningsStore.clearDirty()
        EarningsStore.recordCoin(5)
        val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("earnings_sync").get()
        service.destroy()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)   // waits for a network
        assertEquals(NetworkType.CONNECTED, infos[0].constraints.requiredNetworkType)
    }
}
