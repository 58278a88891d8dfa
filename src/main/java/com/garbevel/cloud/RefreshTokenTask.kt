package com.garbevel.cloud

import kotlinx.coroutines.CoroutineScope

/**
 * Triggers a token refresh without performing a full sync.
 */
internal class RefreshTokenTask : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return when (EarningsCloudConfig.pairingState) {
            EarningsCloudConfig.PairingState.PAIRED_OK -> true           // already valid
            EarningsCloudConfig.PairingState.UNPAIRED  -> false           // cannot refresh without refresh_token
            EarningsCloudConfig.PairingState.PAIRED_TOKEN_EXPIRED -> EarningsSyncManager.doTokenRefresh()
        }
    }
}
