package com.garbevel.cloud

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * EarningsSyncWorker
 *
 * WorkManager CoroutineWorker that performs one sync attempt for the EARNINGS LANE.
 *
 * Retry logic:
 *   - success or max-attempts reached → Result.success() (stops chain)
 *   - network error or retriable error → Result.retry() (WorkManager applies backoff)
 *
 * Max attempts per chain: 10. Beyond this the worker stops and waits for the next
 * enqueue to restart the chain.
 */
class EarningsSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "EarningsSyncWorker"
        private const val MAX_ATTEMPTS = 10
    }

    override suspend fun doWork(): Result {
        Log.i(TAG, "doWork() — attempt #${runAttemptCount + 1}/$MAX_ATTEMPTS")

        // Guard: must be paired to sync.
        if (!EarningsCloudConfig.isPaired()) {
            Log.i(TAG, "Device unpaired — cancelling sync work")
            // Report success so no further retries are scheduled.
            return Result.success()
        }

        // Guard: too many attempts — wait for next enqueue trigger.
        if (runAttemptCount >= MAX_ATTEMPTS) {
            Log.w(TAG, "Max attempts ($MAX_ATTEMPTS) reached — giving up. Next trigger will restart.")
            return Result.success()
        }

        // Get deviceHash from cache.
        val deviceHash = EarningsCloudConfig.deviceHashCache
        if (deviceHash == null) {
            Log.e(TAG, "No cached deviceHash in EarningsCloudConfig — cannot sync. Is device paired?")
            return Result.failure()
        }

        // Attempt the sync (force=true bypasses the debounce check).
        return when (val outcome = EarningsSyncManager.syncNow(deviceHash, force = true)) {
            is EarningsSyncManager.SyncResult.Success -> {
                Log.i(TAG, "Worker sync OK: ${outcome.syncedCount} entries")
                Result.success()
            }
            is EarningsSyncManager.SyncResult.Skipped -> {
                Log.d(TAG, "Worker sync skipped: ${outcome.reason}")
                Result.success()
            }
            is EarningsSyncManager.SyncResult.Failure -> {
                val code = outcome.errorCode
                Log.w(TAG, "Worker sync failed: $code")
                when {
                    // Network-level failure → retry with WorkManager backoff.
                    code.startsWith("NETWORK_ERROR") -> Result.retry()
                    // Rate limited server-side → retry (WorkManager backoff handles spacing).
                    code == "RATE_LIMITED" -> Result.retry()
                    // Server error → retry.
                    code == "SYNC_FAILED" -> Result.retry()
                    // Auth error — try to refresh then retry.
                    code == "UNAUTHORIZED" -> {
                        val refreshed = EarningsSyncManager.refreshTokenIfNeeded()
                        if (refreshed) Result.retry() else Result.failure()
                    }
                    // Device no longer owned — clear state and stop.
                    code == "DEVICE_NOT_OWNED" -> {
                        Log.e(TAG, "DEVICE_NOT_OWNED — device may have been unclaimed. Clearing pairing.")
                        EarningsCloudConfig.clearPairing()
                        Result.failure()
                    }
                    // Unknown error — retry conservatively.
                    else -> Result.retry()
                }
            }
        }
    }
}
