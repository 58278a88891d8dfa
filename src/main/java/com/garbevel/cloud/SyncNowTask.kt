package com.garbevel.cloud

import android.util.Log

import com.garbevel.EarningsStore
import com.garbevel.cloud.EarningsSyncManager.SyncResult

import kotlinx.coroutines.CoroutineScope

private const val TAG = "EarningsSyncManager"

/**
 * Performs one sync attempt: ensures a valid token, builds the payload from
 * EarningsStore and posts it.
 *
 * @param deviceHash  -- the device hash identifier
 * @param force       -- if true, bypasses the 60s debounce check
 */
internal class SyncNowTask(
    private val force: Boolean,
    private val deviceHash: String
) : suspend (CoroutineScope) -> SyncResult {

    override suspend fun invoke(scope: CoroutineScope): SyncResult {
        // Guard: only operate in PAIRED lanes.
        if (EarningsCloudConfig.pairingState == EarningsCloudConfig.PairingState.UNPAIRED) {
            return SyncResult.skipped("UNPAIRED — no sync credentials")
        }

        // Debounce check.
        val nowMs = System.currentTimeMillis()
        if (!force && (nowMs - EarningsSyncManager.lastSyncAttemptMs) < 60_000) {
            return SyncResult.skipped("Debounced — last attempt was <60s ago")
        }

        if (EarningsSyncManager.isSyncing) return SyncResult.skipped("Already syncing")

        EarningsSyncManager.isSyncing = true
        EarningsSyncManager.lastSyncAttemptMs = nowMs

        try {
            // Step 1: Ensure we have a valid token.
            val token = EarningsSyncManager.ensureValidToken()
                ?: return SyncResult.failure("No valid token — re-authentication required")

            // Step 2: Build payload from EarningsStore.
            val entries = EarningsStore.dailySeries(days = 365)
            val payload = EarningsSyncManager.buildPayload(deviceHash, entries)

            // Step 3: POST to Supabase.
            val apiResult = EarningsSyncManager.postSyncEarnings(token, payload)

            return when {
                apiResult.success -> {
                    val syncedCount = apiResult.json?.optInt("synced_count", 0) ?: 0
                    val serverTime = apiResult.json?.optString("server_time_iso", "") ?: ""
                    // Clear dirty flag — server has the latest data.
                    EarningsStore.clearDirty()
                    if (serverTime.isNotEmpty()) EarningsCloudConfig.updateLastSync(serverTime)
                    Log.i(TAG, "Sync OK: $syncedCount entries | $serverTime")
                    SyncResult.success(syncedCount, serverTime)
                }
                else -> {
                    val errCode = apiResult.json?.optString("error", "UNKNOWN") ?: "UNKNOWN"
                    Log.w(TAG, "Sync failed: $errCode — ${apiResult.json?.optString("message", "")}")
                    SyncResult.failure(errCode)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Sync exception: ${e.message}")
            return SyncResult.failure("NETWORK_ERROR: ${e.message}")
        } finally {
            EarningsSyncManager.isSyncing = false
        }
    }
}
