package com.garbevel.cloud

import android.util.Log

import kotlinx.coroutines.CoroutineScope

private const val TAG = "EarningsSyncManager"

/**
 * Ensures we have a valid access token, attempting refresh if needed.
 * Returns the token string on success, null on failure.
 */
internal class EnsureValidTokenTask : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return when (EarningsCloudConfig.pairingState) {
            EarningsCloudConfig.PairingState.UNPAIRED -> null
            EarningsCloudConfig.PairingState.PAIRED_TOKEN_EXPIRED -> {
                val success = EarningsSyncManager.doTokenRefresh()
                if (success) EarningsCloudConfig.accessToken else null
            }
            EarningsCloudConfig.PairingState.PAIRED_OK -> {
                val token = EarningsCloudConfig.accessToken ?: return null
                // Proactive refresh: if token expires in < 10 minutes, refresh now.
                val secsLeft = EarningsCloudConfig.jwtSecondsRemaining(token)
                if (secsLeft < 600) {
                    Log.d(TAG, "Proactive refresh: token has <10min remaining")
                    val refreshed = EarningsSyncManager.doTokenRefresh()
                    if (refreshed) EarningsCloudConfig.accessToken else token
                } else {
                    token
                }
            }
        }
    }
}
