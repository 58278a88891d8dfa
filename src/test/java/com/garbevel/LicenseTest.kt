/*
 * Tests of licensing and the trial period against the Rig's fake licence server and board. One
 * test checks that a refused heartbeat stores no token. Another checks that coins are credited
 * inside the trial and audited as lost after it, and that expiry is reported to the board only
 * once. A third checks that acceptance is turned back on when crediting is allowed again. The
 * trial's start time is written straight into LicenseManager's preferences, so moving it back
 * expires the trial.
 */
package com.garbevel

import android.content.Context
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Licence and trial, with MockWebServer as the refusing licence server and the ESP32 board (see Rig). */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val rig = Rig()
    private val prefs = rig.ctx.getSharedPreferences(LicenseManager.PREFS_NAME, Context.MODE_PRIVATE)

    @After fun tearDown() = rig.stop()

    private fun setTrialStart(ms: Long) = prefs.edit().putLong(LicenseManager.KEY_TRIAL_START_MS, ms).commit()

    /**
     * The start is placed one second earlier than the full trial length before now, so the trial
     * already counts as over.
     */
    private fun expireTrial() = setTrialStart(System.currentTimeMillis() - LicenseManager.TRIAL_DURATION_MS - 1000)

    @Test fun refusedHeartbeatLeavesNoToken() {
        val mgr = LicenseManager(rig.ctx)
        assertFalse(mgr.sendHeartbeat())
        assertNull(mgr.getToken())
        assertEquals(1, rig.count("/heartbeat"))
    }

    @Test fun afterTheTrialCoinsAreAuditedAndTheExpiryIsReportedOnce() {
        rig.start()
        rig.waitFor("first contact") { rig.count("/credit") >= 2 }
        assertTrue(LicenseGate.canCreditTime(rig.ctx))
        // At a pulse count of 11 the credit comes to 360 seconds.
        rig.pulses.set(11)
        rig.waitFor("credit inside the trial") { AppState.secondsLeft > 0 }
        assertEquals(360, AppState.secondsLeft)

        expireTrial()
        assertFalse(LicenseGate.canCreditTime(rig.ctx))
        // The count rises from 11 to 13 after expiry, so the audit records a delta of 2 and the
        // credited time stays at 360.
        rig.pulses.set(13)
        rig.waitFor("audit") { prefs.getString(LicenseGate.KEY_LOST_COIN_AUDIT, null) != null }
        val lost = JSONArray(prefs.getString(LicenseGate.KEY_LOST_COIN_AUDIT, null)).getJSONObject(0)
        assertEquals(2, lost.getInt("delta"))
        assertEquals("trial_expired_unlicensed", lost.getString("reason"))
        assertEquals(360, AppState.secondsLeft)

        rig.looper.idleFor(Duration.ofSeconds(61)) // the ticker each second, the watchdog after 60 s
        rig.waitFor("accept=false") { rig.count("/accept {\"accept\":false}") >= 1 }
        // The pauses let the background requests finish. A second 61-second pass then shows that
        // neither /trial_expired nor /accept is sent again, since both counts stay at 1.
        Thread.sleep(300); rig.looper.idleFor(Duration.ofSeconds(61))
        Thread.sleep(300); rig.looper.idle()
        assertEquals(1, rig.count("/trial_expired"))
        assertEquals(1, rig.count("/accept"))
    }

    @Test fun selfHealPushesAcceptTrueOnlyWhileCreditIsAllowed() {
        // The board starts out refusing coins with the trial already expired. No accept:true is
        // pushed until the trial start is reset to now.
        rig.accepting = false
        expireTrial()
        rig.start()
        rig.waitFor("polls while expired") { rig.count("/credit") >= 4 }
        assertEquals(0, rig.count("/accept {\"accept\":true}"))
        setTrialStart(System.currentTimeMillis())
        rig.waitFor("self-heal") { rig.count("/accept {\"accept\":true}") >= 1 }
    }
}
