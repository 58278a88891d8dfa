package com.garbevel.cloud

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.garbevel.AppState
import java.util.Properties
import org.json.JSONObject

/**
 * EarningsCloudConfig — pairing state and credentials of the EARNINGS LANE.
 *
 * The access / refresh tokens, the cached device hash and the last sync time are kept in
 * SharedPreferences; the pairing state is derived from the stored tokens on every read.
 * The cloud shares its base URL with the licence server (AppState.getLicenseServer).
 *
 * init(ctx) must be called before use (TimerService.onCreate, EarningsOverlay.show);
 * until then no tokens are readable and the device reads as UNPAIRED.
 */
object EarningsCloudConfig {

    private const val TAG          = "EarningsCloudConfig"
    private const val PREFS_NAME   = "earnings_cloud"
    private const val KEY_ACCESS   = "access_token"
    private const val KEY_REFRESH  = "refresh_token"
    private const val KEY_DEVICE   = "device_hash"
    private const val KEY_LAST_SYNC = "last_sync_iso"

    /** Build-time config resource, filtered by Maven from the pom property qr.pairing.secret. */
    private const val CONFIG_RESOURCE = "earnings-cloud.properties"

    enum class PairingState { UNPAIRED, PAIRED_OK, PAIRED_TOKEN_EXPIRED }

    @Volatile private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    private val prefs: SharedPreferences?
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Cloud base URL — the licence server's, as CoinEventQueue uses it. */
    val baseUrl: String
        get() = appContext?.let { AppState.getLicenseServer(it) } ?: ""

    /**
     * No refresh token -> UNPAIRED; access token missing or its JWT exp passed -> PAIRED_TOKEN_EXPIRED;
     * otherwise PAIRED_OK.
     */
    val pairingState: PairingState
        get() {
            if (refreshToken.isNullOrEmpty()) return PairingState.UNPAIRED
            val access = accessToken
            if (access.isNullOrEmpty() || jwtSecondsRemaining(access) <= 0) return PairingState.PAIRED_TOKEN_EXPIRED
            return PairingState.PAIRED_OK
        }

    val accessToken: String?
        get() = prefs?.getString(KEY_ACCESS, null)

    val refreshToken: String?
        get() = prefs?.getString(KEY_REFRESH, null)

    /** Stores a token pair together (pairing claim, token refresh). */
    fun storeTokens(access: String, refresh: String) {
        prefs?.edit()?.putString(KEY_ACCESS, access)?.putString(KEY_REFRESH, refresh)?.commit()
    }

    /** Device hash of the paired device, for EarningsSyncWorker (which has no TimerService). */
    var deviceHashCache: String?
        get() = prefs?.getString(KEY_DEVICE, null)
        set(v) { prefs?.edit()?.putString(KEY_DEVICE, v)?.commit() }

    /** Server time of the last successful sync (ISO-8601), null if never synced. */
    val lastSync: String?
        get() = prefs?.getString(KEY_LAST_SYNC, null)

    fun updateLastSync(iso: String) {
        prefs?.edit()?.putString(KEY_LAST_SYNC, iso)?.apply()
    }

    fun isPaired(): Boolean = pairingState != PairingState.UNPAIRED

    /** Forgets the tokens, the cached device hash and the last sync time. */
    fun clearPairing() {
        prefs?.edit()?.remove(KEY_ACCESS)?.remove(KEY_REFRESH)?.remove(KEY_DEVICE)?.remove(KEY_LAST_SYNC)?.commit()
        Log.i(TAG, "Pairing cleared")
    }

    /**
     * Seconds until the JWT's exp claim (negative once passed). A token whose payload cannot be
     * read has no usable exp and reads as already expired (0).
     */
    fun jwtSecondsRemaining(token: String): Long {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) return 0L
            val payload = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
            if (!payload.has("exp")) return 0L
            payload.getLong("exp") - System.currentTimeMillis() / 1000
        } catch (e: Exception) {
            Log.w(TAG, "jwtSecondsRemaining: unreadable token (${e.message})")
            0L
        }
    }

    /**
     * Base64 HMAC key shared with the cloud, from the build (pom property qr.pairing.secret,
     * filtered into earnings-cloud.properties). The REPLACE_ME default, an unfiltered value or a
     * missing resource all leave PairingTokenBuilder.build() refusing to make a code.
     */
    val qrPairingSecret: String by lazy {
        try {
            EarningsCloudConfig::class.java.classLoader?.getResourceAsStream(CONFIG_RESOURCE)?.use { stream ->
                Properties().apply { load(stream) }.getProperty("qr.pairing.secret", "")
            } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Cannot read $CONFIG_RESOURCE: ${e.message}")
            ""
        }
    }
}
