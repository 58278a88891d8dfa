package com.garbevel.cloud

import android.util.Log
import com.garbevel.DailyBucket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * EarningsSyncManager — EARNINGS LANE client of the cloud (base URL: EarningsCloudConfig.baseUrl).
 *
 * Endpoints (POST, JSON):
 *   /refresh_token   {refresh_token}                    -> {access_token, refresh_token}
 *   /sync_earnings   Bearer access token, buildPayload() -> {synced_count, server_time_iso}
 *   /pairing_status  {code}                             -> {claimed, access_token?, refresh_token?}
 * Errors carry {"error": UNAUTHORIZED | RATE_LIMITED | SYNC_FAILED | DEVICE_NOT_OWNED, "message"}.
 *
 * syncNow, ensureValidToken and refreshTokenIfNeeded run their cloud/ closures on Dispatchers.IO.
 */
object EarningsSyncManager {

    private const val TAG = "EarningsSyncManager"
    private val JSON_TYPE = "application/json".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    sealed class SyncResult {
        data class Success(val syncedCount: Int, val serverTimeIso: String) : SyncResult()
        data class Failure(val errorCode: String) : SyncResult()
        data class Skipped(val reason: String) : SyncResult()

        companion object {
            fun success(syncedCount: Int, serverTimeIso: String): SyncResult = Success(syncedCount, serverTimeIso)
            fun failure(errorCode: String): SyncResult = Failure(errorCode)
            fun skipped(reason: String): SyncResult = Skipped(reason)
        }
    }

    /** One POST's outcome: success is an HTTP 2xx, json the parsed body (null if it is not JSON). */
    data class ApiResult(val success: Boolean, val json: JSONObject?)

    /** Start of the last sync attempt (debounce of syncNow without force). */
    @Volatile var lastSyncAttemptMs = 0L

    /** True while one syncNow attempt runs. */
    @Volatile var isSyncing = false

    suspend fun syncNow(deviceHash: String, force: Boolean = false): SyncResult =
        withContext(Dispatchers.IO, SyncNowTask(force, deviceHash))

    suspend fun ensureValidToken(): String? =
        withContext(Dispatchers.IO, EnsureValidTokenTask())

    suspend fun refreshTokenIfNeeded(): Boolean =
        withContext(Dispatchers.IO, RefreshTokenTask())

    /**
     * POSTs the stored refresh token and stores the new token pair. False when unpaired, refused
     * or unreachable. Synchronized: the cloud rotates refresh tokens, so two refreshes must not race.
     */
    @Synchronized
    fun doTokenRefresh(): Boolean {
        val refresh = EarningsCloudConfig.refreshToken ?: return false
        return try {
            val res = post("/refresh_token", JSONObject().put("refresh_token", refresh), null)
            val access     = res.json?.optString("access_token", "") ?: ""
            val newRefresh = res.json?.optString("refresh_token", "") ?: ""
            if (res.success && access.isNotEmpty() && newRefresh.isNotEmpty()) {
                EarningsCloudConfig.storeTokens(access, newRefresh)
                Log.i(TAG, "Token refreshed")
                true
            } else {
                Log.w(TAG, "Token refresh refused: ${res.json?.optString("error", "") ?: "no body"}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Token refresh error: ${e.message}")
            false
        }
    }

    /** {"device_hash": ..., "entries": [{"date": "yyyy-MM-dd", "php": n}, ...]} */
    fun buildPayload(deviceHash: String, entries: List<DailyBucket>): JSONObject {
        val arr = JSONArray()
        for (e in entries) arr.put(JSONObject().put("date", e.date).put("php", e.php))
        return JSONObject().put("device_hash", deviceHash).put("entries", arr)
    }

    /** POSTs [payload] to /sync_earnings with the bearer [token]. Network errors are thrown. */
    fun postSyncEarnings(token: String, payload: JSONObject): ApiResult =
        post("/sync_earnings", payload, token)

    /**
     * Asks the cloud whether the owner has claimed the pairing [code] shown in the QR.
     * Returns the (access, refresh) pair once claimed, null while not. Network errors are thrown.
     */
    fun checkPairingClaim(code: String): Pair<String, String>? {
        val res = post("/pairing_status", JSONObject().put("code", code), null)
        val json = res.json ?: return null
        if (!res.success || !json.optBoolean("claimed", false)) return null
        val access  = json.optString("access_token", "")
        val refresh = json.optString("refresh_token", "")
        return if (access.isNotEmpty() && refresh.isNotEmpty()) access to refresh else null
    }

    private fun post(path: String, body: JSONObject, bearer: String?): ApiResult {
        val builder = Request.Builder()
            .url(EarningsCloudConfig.baseUrl + path)
            .post(body.toString().toRequestBody(JSON_TYPE))
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            return ApiResult(response.isSuccessful, json)
        }
    }
}
