package com.garbevel

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garbevel.cloud.EarningsCloudConfig
import com.garbevel.cloud.PairingTokenBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The app's start under Robolectric (its host here), for tries: not part of the test suite
 * (surefire excludes it; tools/run.sh runs it). It starts LauncherActivity as Android would,
 * then TimerService as the launcher asks for it, runs the main looper in real time for
 * -Drun.seconds and prints each second what the screens show.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        AppState.setEsp32Base(ctx, System.getProperty("esp32", "http://127.0.0.1:8765"))
        AppState.setLicenseServer(ctx, System.getProperty("license", "http://127.0.0.1:8766"))
        // The operator has granted what the setup wizard asks for.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val start = shadowOf(ctx).nextStartedService
        Robolectric.buildService(TimerService::class.java, start).create().startCommand(0, 1)
        val secret = PairingTokenBuilder.decodeSecret(EarningsCloudConfig.qrPairingSecret)
        println(if (secret != null) "Pairing: configured (secret of ${secret.size} bytes)" else "Pairing: not configured (REPLACE_ME)")
        val wm = ctx.getSystemService(WindowManager::class.java)
        val looper = shadowOf(Looper.getMainLooper())
        repeat(Integer.getInteger("run.seconds", 30)) { sec ->
            repeat(10) { Thread.sleep(100); looper.idleFor(Duration.ofMillis(100)) }
            val overlays = Shadow.extract<ShadowWindowManagerImpl>(wm).views.map { texts(it).take(3).joinToString(" | ") }
            println("[$sec s] secondsLeft=${AppState.secondsLeft} header=\"${launcher.findViewById<TextView>(R.id.tvHeaderTimer).text}\" overlays=$overlays")
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
