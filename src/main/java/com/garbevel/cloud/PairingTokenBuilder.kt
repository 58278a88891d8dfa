package com.garbevel.cloud

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Builds the short-lived HMAC-signed pairing tokens embedded in QR codes.
 *
 * Wire format:
 *   [base64url(JSON)]
 *
 * Inner JSON fields:
 *   device_hash   — device fingerprint passed by the caller
 *   device_name   — human-readable label (truncated to 100 chars)
 *   nonce         — random UUID per QR generation
 *   exp_unix_ms   — expiry timestamp in **milliseconds** since epoch (Long)
 *   sig           — HMAC-SHA-256 of "device_hash" + "nonce" + "exp_unix_ms" (concatenated, no separator),
 *                   lowercase hex
 */
object PairingTokenBuilder {

    private const val TAG     = "PairingTokenBuilder"
    private const val TTL_MS  = 5 * 60 * 1_000L   // 5 minutes in ms

    /**
     * Builds a base64url token for embedding in a QRCodeWriter payload.
     *
     * The raw secret bytes should be decoded from [EarningsCloudConfig.qrPairingSecret]
     * before calling this function.
     *
     * @param deviceHash  Device fingerprint.
     * @param deviceName  Human-readable label (truncated to 100 chars).
     * @param secret      Raw HMAC key.
     * @param ttlMs       Token lifetime. Defaults to [TTL_MS].
     * @return            base64url-encoded QR token, or null on error.
     */
    fun build(
        deviceHash: String,
        deviceName: String,
        secret: ByteArray,
        ttlMs: Long = TTL_MS
    ): String? {
        if (secret.isEmpty()) {
            Log.e(TAG, "build() called with empty secret — check QR_PAIRING_SECRET in gradle.properties")
            return null
        }
        if (deviceHash.isEmpty()) {
            Log.e(TAG, "build() called with empty deviceHash")
            return null
        }
        return try {
            val nonce      = UUID.randomUUID().toString()
            val expUnixMs  = System.currentTimeMillis() + ttlMs

            val sig = hmacSha256Hex(
                secretBytes = secret,
                message     = "$deviceHash$nonce$expUnixMs"
            )

            val payload = JSONObject().apply {
                put("device_hash",  deviceHash)
                put("device_name",  deviceName.take(100))
                put("nonce",        nonce)
                put("exp_unix_ms",  expUnixMs)
                put("sig",          sig)
            }.toString()

            base64UrlEncode(payload.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.e(TAG, "build() failed: ${e.message}")
            null
        }
    }

    /**
     * Convenience overload — resolves secret from [EarningsCloudConfig.qrPairingSecret].
     * Returns null if the secret is blank or malformed.
     */
    fun build(deviceHash: String, deviceName: String): String? {
        val rawSecret = decodeSecret(EarningsCloudConfig.qrPairingSecret)
        if (rawSecret == null) {
            Log.e(TAG, "Cannot decode QR_PAIRING_SECRET — is it set in gradle.properties?")
            return null
        }
        return build(deviceHash, deviceName, rawSecret)
    }

    /**
     * Generates a [Bitmap] QR code from [content] using ZXing.
     *
     * Uses error-correction level M (15% damage tolerance).
     *
     * @param content   QR payload (use [build] output for pairing QRs).
     * @param sizePx    Output bitmap size in pixels (width = height).
     * @return          [Bitmap], or null if content is empty or encoding fails.
     */
    fun renderQRBitmap(content: String, sizePx: Int = 512): Bitmap? {
        if (content.isEmpty()) return null
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val bitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints
            )
            val width  = bitMatrix.width
            val height = bitMatrix.height
            val pixels = IntArray(width * height) { index ->
                val x = index % width
                val y = index / width
                if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
                bmp.setPixels(pixels, 0, width, 0, 0, width, height)
            }
        } catch (e: Exception) {
            Log.e(TAG, "renderQRBitmap() failed: ${e.message}")
            null
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun hmacSha256Hex(secretBytes: ByteArray, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretBytes, "HmacSHA256"))
        val digest = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun base64UrlEncode(input: ByteArray): String =
        Base64.encodeToString(
            input,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

    /** Decodes a Base64 secret; null if it is blank, a placeholder or malformed. */
    fun decodeSecret(base64Secret: String): ByteArray? {
        return try {
            if (base64Secret.isBlank() || base64Secret.startsWith("REPLACE_ME")) {
                Log.e(TAG, "QR_PAIRING_SECRET is a placeholder — set qrPairingSecret in gradle.properties")
                return null
            }
            Base64.decode(base64Secret.trim(), Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(TAG, "decodeSecret() failed: ${e.message}")
            null
        }
    }
}
