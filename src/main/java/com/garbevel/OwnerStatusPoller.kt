/*
 * Polls an HTTP /owner endpoint on a daemon thread every two seconds, sending this tablet's id,
 * turns the JSON reply into an OwnerStatus and delivers it to the Listener on the main thread.
 * Each failure raises a shared counter and each good reply resets it. From the third failure in a
 * row on, a synthetic free status is posted instead. start and stop flip an AtomicBoolean, so
 * repeated calls do nothing extra. Call setListener first, because a status posted while no
 * listener is set is dropped.
 */
package com.garbevel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * ESP32 /owner Global Exclusive Lease Poller
 *
 * Polls the ESP32 /owner endpoint every 2 seconds to check if another
 * tablet is currently active (lease held) and reports the status to the listener.
 *
 * Fail-open: if ESP32 doesn't respond for 3 consecutive polls,
 * a "free" status is reported so the button is re-enabled.
 */
class OwnerStatusPoller(private val context: Context) {

    companion object {
        private const val TAG = "OwnerStatusPoller"
        private const val POLL_INTERVAL_MS = 2000L
        private const val FAIL_OPEN_AFTER = 3  // consecutive failures → re-enable button
    }

    /**
     * These are getters, so AppState is read again on every poll and changes take effect on the
     * next request.
     */
    private val tabletId: String get() = AppState.getTabletId(context)
    private val esp32Base: String get() = AppState.getEsp32Base(context)

    data class OwnerStatus(
        val isFree: Boolean,
        val ownerTabletId: String,
        val leaseRemainingSecs: Int,
        val isSelf: Boolean
    )

    interface Listener {
        fun onStatusUpdate(status: OwnerStatus)
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pollThread: Thread? = null
    private val isPolling = AtomicBoolean(false)
    private val failCount = AtomicInteger(0)
    private var listener: Listener? = null

    fun setListener(l: Listener) { listener = l }

    fun start() {
        // getAndSet returns the previous value, so a second start() while already polling returns
        // early.
        if (isPolling.getAndSet(true)) return
        failCount.set(0)
        Log.d(TAG, "▶ OwnerStatusPoller START")
        pollThread = Thread {
            while (isPolling.get()) {
                poll()
                // stop() interrupts this sleep, which ends the loop at once instead of after up to
                // two seconds.
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { break }
            }
            Log.d(TAG, "■ OwnerStatusPoller STOPPED")
        }.apply { isDaemon = true; name = "OwnerPollThread"; start() }
    }

    fun stop() {
        if (isPolling.getAndSet(false)) {
            Log.d(TAG, "■ Requesting OwnerStatusPoller stop")
        }
        // The interrupt runs even when polling was already off, so calling stop twice does no
        // harm.
        pollThread?.interrupt()
        pollThread = null
    }

    fun isRunning() = isPolling.get()

    private fun poll() {
        try {
            val url = "$esp32Base/owner?tablet_id=$tabletId"
            val request = Request.Builder().url(url).get().build()
            val response = httpClient.newCall(request).execute()
            val body = response.body?.string() ?: ""
            // The body is read into a string before close(), because it cannot be read after the
            // response is closed.
            response.close()

            if (!response.isSuccessful || body.isEmpty()) {
                handleError("HTTP ${response.code}")
                return
            }

            // Reset fail counter on success
            failCount.set(0)

            // The counter is already zero here, so a malformed body counts as exactly one failure
            // in the catch below.
            val json = JSONObject(body)
            val status = OwnerStatus(
                isFree             = json.optBoolean("is_free", true),
                ownerTabletId      = json.optString("owner_tablet_id", ""),
                leaseRemainingSecs = json.optInt("lease_remaining_secs", 0),
                isSelf             = json.optBoolean("is_self", false)
            )

            Log.d(TAG, "📡 /owner → is_free=${status.isFree} owner=${status.ownerTabletId} self=${status.isSelf}")
            // The listener is read when the posted block runs on the main thread, not when it is
            // posted.
            mainHandler.post { listener?.onStatusUpdate(status) }

        } catch (e: Exception) {
            handleError(e.message ?: "unknown")
        }
    }

    private fun handleError(reason: String) {
        val count = failCount.incrementAndGet()
        Log.w(TAG, "⚠ /owner poll error ($count): $reason")

        // With >=, failures 3, 4, 5 and so on each post another free status.
        if (count >= FAIL_OPEN_AFTER) {
            Log.w(TAG, "⚠ Fail-open triggered after $count errors — re-enabling button")
            mainHandler.post {
                listener?.onStatusUpdate(OwnerStatus(
                    isFree             = true,
                    ownerTabletId      = "",
                    leaseRemainingSecs = 0,
                    isSelf             = false
                ))
            }
        }
    }
}
