package com.garbevel

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * CountdownBeeper — plays a short beep at a fixed interval during the final
 * N seconds of a session.
 *
 * The interval since the last beep is tracked by the secondsLeft value.
 */
object CountdownBeeper {

    private const val TAG = "CountdownBeeper"

    // Always applicationContext — prevent Activity leak.
    private var context: Context? = null

    // Tracks the secondsLeft value we last beeped on so we don't
    // double-fire when many ticks land in the beep window rapidly.
    private var lastBeepAt: Int = -1

    fun init(ctx: Context) {
        context = ctx.applicationContext
    }

    /**
     * Called from CountdownTimer.onTick.
     */
    fun onTick(secondsLeft: Int) {
        val ctx = context ?: return
        val beepStartSecs = AppState.getBeepStartSecs(ctx)
        val beepIntervalMs = AppState.getBeepIntervalMs(ctx)

        // Leaving the window resets lastBeepAt, so the next time the window is entered it beeps on
        // its first tick.
        if (secondsLeft <= 0 || secondsLeft > beepStartSecs) {
            lastBeepAt = -1
            return
        }

        // In the final N seconds — check interval elapsed
        val beepIntervalSecs = (beepIntervalMs / 1000).coerceAtLeast(1)

        // The first tick inside the window always beeps. Example: start 10s, interval 3000ms gives
        // beeps at 10, 7, 4 and 1. A 500ms interval rounds up to 1s.
        val shouldBeep = if (lastBeepAt == -1) {
            true
        } else {
            // The gap is measured in remaining seconds, not wall time. If ticks skip seconds, the
            // beep fires on the first tick where the gap reaches the interval.
            val gap = lastBeepAt - secondsLeft
            gap >= beepIntervalSecs
        }

        if (shouldBeep) {
            lastBeepAt = secondsLeft
            playBeep(beepIntervalMs)
        }
    }

    private fun playBeep(durationMs: Int) {
        val ctx = context ?: return
        try {
            val beepUri = AppState.getBeepUri(ctx)
            val player: MediaPlayer? = if (beepUri != null) {
                try {
                    MediaPlayer().also { mp ->
                        try {
                            mp.setDataSource(ctx, Uri.parse(beepUri))
                            mp.prepare()
                        } catch (e: Exception) { mp.release(); throw e }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Custom beep URI failed, using default: ${e.message}")
                    // A bad custom URI falls back to the bundled sound rather than staying silent.
                    MediaPlayer.create(ctx, R.raw.beep)
                }
            } else {
                MediaPlayer.create(ctx, R.raw.beep)
            }

            player?.setOnCompletionListener { it.release() }
            player?.start()

            // Auto-stop shortly before the next beep so a long custom recording
            // never bleeds past it.
            val stopAfter = (durationMs - 100).coerceAtLeast(200).toLong()
            Handler(Looper.getMainLooper()).postDelayed({
                // A player already released on completion throws from isPlaying, and this catch
                // absorbs that.
                try { if (player != null && player.isPlaying) { player.stop(); player.release() } } catch (_: Exception) {}
            }, stopAfter)
        } catch (e: Exception) {
            // Silently fail — never crash the lock screen for a beep
        }
    }

    fun release() {
        context = null
        lastBeepAt = -1
    }
}
