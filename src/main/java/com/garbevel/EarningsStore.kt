package com.garbevel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * EarningsStore — GarbeVel offline earnings accumulator.
 *
 * Every coin is written here via [recordCoin].
 *
 * Storage strategy:
 *   • SharedPreferences (MODE_PRIVATE) holds one key per calendar day plus
 *     a stored lifetime total and the first-record timestamp.
 *
 * All amounts are in Philippine Pesos.
 */
object EarningsStore {

    private const val PREFS_NAME   = "earnings_store"
    private const val TAG          = "EarningsStore"
    private const val SCHEMA_VER   = 1

    // ── SharedPrefs keys ───────────────────────────────────────────────────
    //
    //  We store one key per calendar-day bucket in the format  day_YYYY-MM-DD.
    //  The value is the total PHP earned on that day (Int).
    //  The today / week / month / year aggregates are COMPUTED from these
    //  day_* keys on each snapshot() call — no separate running totals are
    //  stored for them.
    //
    //  Lifetime is stored and recomputed from the day_* keys on admin edits.
    //  First-record date is tracked separately (only set once, never cleared).
    private const val DAY_PREFIX     = "day_"          // e.g. day_2026-04-16
    private const val KEY_FIRST_RECORD = "first_record_iso"
    private const val KEY_LIFETIME     = "total_lifetime_php"   // updated on writes

    private const val KEY_SCHEMA      = "schema_version"

    @Volatile private var prefs: SharedPreferences? = null

    /**
     * Every day key and every window boundary uses Manila time, so a coin just after midnight
     * Manila belongs to the new day whatever the device zone is.
     */
    private val MNL: TimeZone = TimeZone.getTimeZone("Asia/Manila")

    // ── Dirty-flag sync infrastructure ────────────────────────────────────
    //
    //  Every write sets KEY_DIRTY=true in SharedPreferences via markDirty();
    //  clearDirty() resets it.  Observers are notified on each transition.

    // lock object — used by all synchronized(LOCK) blocks in this file
    private val LOCK = Any()
    private const val KEY_DIRTY = "earnings_dirty"

    /**
     * Optional callback invoked when the dirty flag goes from clean to dirty.
     * Declared @Volatile — may be read from any thread.
     */
    @Volatile
    var onDirtyAutoSync: (() -> Unit)? = null

    /**
     * Guarded by LOCK. Reads go through a copy in notifyDirtyObservers.
     */
    private val dirtyObservers = mutableListOf<(Boolean) -> Unit>()

    // ── Init ───────────────────────────────────────────────────────────────
    /**
     * Initialises the SharedPreferences handle.  Must be called before any
     * other method; later calls are ignored.
     */
    fun init(context: Context) {
        synchronized(LOCK) {  // single shared lock for all operations
            // Only the first call's context is used. applicationContext avoids holding an
            // Activity.
            if (prefs != null) return
            val p = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Stamp schema version on first run
            if (!p.contains(KEY_SCHEMA)) {
                // Written only when the key is absent, so an existing schema_version is never
                // overwritten.
                p.edit().putInt(KEY_SCHEMA, SCHEMA_VER).commit()
            }
            prefs = p

            Log.i(TAG, "EarningsStore initialised. lifetime=PhP${p.getLong(KEY_LIFETIME, 0L)}")
        }
    }

    // ── Record a coin event ────────────────────────────────────────────────
    /**
     * Record a coin of [php] Philippine Pesos.
     *
     * Adds to the per-day SharedPreferences key (day_YYYY-MM-DD) and to the
     * stored lifetime total.  Today / week / month / year values are derived
     * by summing the day keys inside snapshot().
     *
     * Runs under LOCK so concurrent coin events can never race each other.
     *
     * Values of [php] that are zero or negative are ignored.
     */
    fun recordCoin(php: Int) {
        // Rejected before the init check, so non-positive amounts are dropped without logging.
        if (php <= 0) return

        // prefs is read outside LOCK. @Volatile makes the handle set in init visible here.
        val p = prefs ?: run {
            Log.e(TAG, "recordCoin called before init()")
            return
        }

        synchronized(LOCK) {  // single shared lock for all operations
            val nowMs  = System.currentTimeMillis()
            val day    = dayKey(nowMs)

            // ── Read current day's running total from the day_ key ────────
            val dayTotal = p.getInt(day, 0) + php

            // ── Lifetime ──────────────────────────────────────────────────
            val lifetime = p.getLong(KEY_LIFETIME, 0L) + php

            // ── Commit everything together ────────────────────────────────
            val editor = p.edit()
                .putInt(day, dayTotal)
                .putLong(KEY_LIFETIME, lifetime)

            // Set first-record date only once (never cleared)
            if (!p.contains(KEY_FIRST_RECORD)) {
                // The offset is literal text. It only matches the time because the formatter's
                // zone is MNL.
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'", Locale.US).apply {
                    timeZone = MNL  // Manila ISO for tracking since
                }
                editor.putString(KEY_FIRST_RECORD, fmt.format(Date(nowMs)))
            }

            // Blocks until written, so the coin is persisted before markDirty notifies anyone.
            editor.commit()   // synchronous

            Log.i(TAG, "Recorded PhP$php today=PhP$dayTotal lifetime=PhP$lifetime [$day]")
            // Runs while LOCK is held, so observers and onDirtyAutoSync run on this thread under
            // the lock. LOCK is reentrant, so their own LOCK calls do not block.
            markDirty()
        }   // end synchronized(LOCK)
    }

    // ── ADMIN: Overwrite a day amount with newAmount PHP ──────────────────
    /**
     * Overwrites the stored total for [dateStr] (yyyy-MM-dd) so that it reads
     * [newAmount] PHP.  A value of 0 removes the day key.  Negative values
     * are ignored.  The lifetime total is recomputed afterwards.
     */
    fun setDayAmount(dateStr: String, newAmount: Int) {
        // Zero is allowed and means removing the day.
        if (newAmount < 0) return

        val p = prefs ?: return

        synchronized(LOCK) {
            val key     = "$DAY_PREFIX$dateStr"

            val editor = p.edit()
            // Zero removes the key. The day then reads 0 through getAmountForDate and dailySeries,
            // exactly as if the key were stored.
            if (newAmount == 0) {
                // Set to exactly 0 — remove the key rather than storing a
                // meaningless zero so snapshot()'s day_ scan stays tidy.
                editor.remove(key)
            } else {
                editor.putInt(key, newAmount)
            }
            // Set first-record date if this is the very first record ever
            if (newAmount > 0 && !p.contains(KEY_FIRST_RECORD)) {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'", Locale.US).apply {
                    timeZone = MNL
                }
                // Stamps the time of the edit, not dateStr.
                editor.putString(KEY_FIRST_RECORD, fmt.format(Date()))
            }
            // Must commit before recomputeLifetime, which sums p.all and would otherwise miss this
            // edit.
            editor.commit()

            // Recompute lifetime as the sum of all day_* keys.
            recomputeLifetime(p)

            Log.i(TAG, "setDayAmount($dateStr, PhP$newAmount)")
            markDirty()
        }
    }

    // ── ADMIN: Delete the day_ key for a specific date ────────────────────
    /**
     * Removes the SharedPreferences entry for [dateStr] entirely and
     * recomputes the lifetime total.
     *
     * [dateStr] must be yyyy-MM-dd.
     */
    fun deleteDayAmount(dateStr: String) {
        val p = prefs ?: return
        synchronized(LOCK) {
            val key = "$DAY_PREFIX$dateStr"
            // Must commit before recomputeLifetime, which sums p.all and would otherwise miss this
            // removal.
            p.edit().remove(key).commit()
            recomputeLifetime(p)
            Log.i(TAG, "deleteDayAmount($dateStr)")
            markDirty()
        }
    }

    // ── ADMIN: Add an amount on top of the existing day total ─────────────
    /**
     * Adds [additionalAmount] PHP on top of the current total for [dateStr]
     * instead of replacing it.
     *
     * If the day key does not yet exist the amount becomes the day total.
     * [dateStr] must be yyyy-MM-dd.  [additionalAmount] must be > 0.
     */
    fun addToDayAmount(dateStr: String, additionalAmount: Int) {
        if (additionalAmount <= 0) return
        val p = prefs ?: return
        synchronized(LOCK) {
            val key     = "$DAY_PREFIX$dateStr"
            // A missing key reads as 0, so the first add becomes the day total.
            val current = p.getInt(key, 0)
            val newAmt  = current + additionalAmount
            val editor  = p.edit().putInt(key, newAmt)
            // No amount check is needed here, because additionalAmount is already known to be > 0.
            if (!p.contains(KEY_FIRST_RECORD)) {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'", Locale.US).apply {
                    timeZone = MNL
                }
                editor.putString(KEY_FIRST_RECORD, fmt.format(Date()))
            }
            // Must commit before recomputeLifetime, which sums p.all and would otherwise miss this
            // edit.
            editor.commit()
            recomputeLifetime(p)
            Log.i(TAG, "addToDayAmount($dateStr, +PhP$additionalAmount) -> PhP$newAmt")
            markDirty()
        }
    }

    // ── ADMIN: Get the stored total for a specific day_ key ───────────────
    /**
     * Returns the total PHP stored under [dateStr] (yyyy-MM-dd), or 0 if no
     * key exists.
     */
    fun getAmountForDate(dateStr: String): Int {
        val p = prefs ?: return 0
        synchronized(LOCK) {
            // A missing key returns 0, the same as a removed day.
            return p.getInt("$DAY_PREFIX$dateStr", 0)
        }
    }

    // ── ADMIN helper: Recompute lifetime from the sum of all day_* keys ────
    /**
     * Re-derives total_lifetime_php by summing every remaining day_* key in
     * SharedPreferences.
     *
     * Must be called while holding synchronized(LOCK).
     */
    private fun recomputeLifetime(p: SharedPreferences) {
        // Walk every key in the prefs file and sum all day_* values.
        val lifetime = p.all.entries
            .filter { it.key.startsWith(DAY_PREFIX) }
            .sumOf { (it.value as? Int) ?: 0 }
            .toLong()
        // Lifetime is replaced by the sum of the day keys, so it stays consistent after admin
        // edits. recordCoin keeps it up to date by adding instead.
        p.edit().putLong(KEY_LIFETIME, lifetime).commit()
        Log.i(TAG, "recomputeLifetime -> PhP$lifetime")
    }

    // ── Dirty-flag API ─────────────────────────────────────────────────────
    /**
     * Mark this device's earnings log as "dirty" (has un-synced changes).
     *
     * Called by recordCoin() and the admin edit methods.  Observers and the
     * auto-sync callback only fire on the clean -> dirty transition.
     */
    fun markDirty() {
        val p = prefs ?: return
        val wasDirty = p.getBoolean(KEY_DIRTY, false)
        if (!wasDirty) {
            // apply() updates the in-memory value at once, so a following isDirty() already reads
            // true even before the disk write finishes.
            p.edit().putBoolean(KEY_DIRTY, true).apply()
            notifyDirtyObservers(true)
            // Trigger an auto-sync if a callback was registered.
            try { onDirtyAutoSync?.invoke() } catch (e: Exception) {
                Log.w(TAG, "onDirtyAutoSync error: ${e.message}")
            }
        }
    }

    /** True when there are un-synced earnings events on this device. */
    fun isDirty(): Boolean =
        prefs?.getBoolean(KEY_DIRTY, false) ?: false   // ?: false handles init-race

    /**
     * Clear the dirty flag and notify observers if it was set.
     */
    fun clearDirty() {
        val p = prefs ?: return
        val wasDirty = p.getBoolean(KEY_DIRTY, false)
        if (wasDirty) {
            // Same in-memory update as markDirty, so isDirty() reads false immediately.
            p.edit().putBoolean(KEY_DIRTY, false).apply()
            notifyDirtyObservers(false)
        }
    }

    /**
     * Register an observer.  The [callback] fires on EVERY state
     * transition (false->true and true->false).  Callers should call
     * [removeObserver] when done to avoid leaking the closure.
     */
    fun observeDirty(callback: (Boolean) -> Unit) {
        synchronized(LOCK) { dirtyObservers.add(callback) }
    }

    fun removeObserver(callback: (Boolean) -> Unit) {
        synchronized(LOCK) { dirtyObservers.remove(callback) }
    }

    private fun notifyDirtyObservers(dirty: Boolean) {
        // Snapshot the list so observers can remove themselves inside callback
        val snapshot = synchronized(LOCK) { dirtyObservers.toList() }
        snapshot.forEach { it(dirty) }
    }

    // ── Read a snapshot (safe to call from any thread) ─────────────────────
    /**
     * Returns all aggregate earning totals as [EarningsSnapshot].
     */
    fun snapshot(): EarningsSnapshot {
        // Before init this returns all zeros and a null first-record, with the current time as the
        // update time.
        val p = prefs ?: return EarningsSnapshot(0, 0, 0, 0, 0L, null, System.currentTimeMillis())

        synchronized(LOCK) {
            val nowMs = System.currentTimeMillis()
            // Read once, so all four windows are summed from the same set of entries.
            val allPrefs = p.all   // read everything once

            // Read lifetime and first-record directly from their stored keys
            val lifetime = p.getLong(KEY_LIFETIME, 0L)
            val firstIso = p.getString(KEY_FIRST_RECORD, null)

            // ── Derive time-window boundaries in MNL timezone ─────────────
            val todayStartMs  = dayStartMs(nowMs, MNL)
            val weekStartMs   = weekStartMs(nowMs, MNL)
            val monthStartMs  = monthStartMs(nowMs, MNL)
            val yearStartMs   = yearStartMs(nowMs, MNL)

            // ── Aggregate from day_* keys (source of truth) ───────────────
            var today = 0; var week = 0; var month = 0; var year = 0

            for ((key, value) in allPrefs) {
                if (!key.startsWith(DAY_PREFIX)) continue
                // Only Int values are summed. The lifetime Long sits under a key without the day_
                // prefix, so it never enters these totals.
                val amount  = value as? Int ?: continue
                // Keys that do not parse as dates are skipped rather than failing the whole
                // snapshot. The lenient default parse rolls out-of-range fields instead of
                // rejecting them.
                val dayMs   = parseDayKeyMs(key) ?: continue  // epoch ms of that day's midnight MNL

                // Each window is tested on its own, so one day can add to several totals. A day
                // late last month counts toward year but not toward month.
                if (dayMs >= todayStartMs) today += amount
                if (dayMs >= weekStartMs)  week  += amount
                if (dayMs >= monthStartMs) month += amount
                if (dayMs >= yearStartMs)  year  += amount
            }

            return EarningsSnapshot(
                today    = today,
                week     = week,
                month    = month,
                year     = year,
                lifetime = lifetime,
                firstRecordIso = firstIso,
                updatedAtMs = nowMs
            )
        }
    }

    /**
     * Returns the earnings history for the last [days] days derived from the
     * daily SharedPreferences keys.
     *
     * Each entry covers one calendar day: date (yyyy-MM-dd), total PHP earned.
     * Days with no earnings have 0.  Returns [days] entries,
     * ordered oldest to newest.
     */
    fun dailySeries(days: Int = 30): List<DailyBucket> {
        val p = prefs ?: return emptyList()
        val result = mutableListOf<DailyBucket>()
        synchronized(LOCK) {
            val allPrefs = p.all
            val cal = Calendar.getInstance(MNL)
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).also {
                it.timeZone = MNL
            }
            // Walk backwards from [days-1] days ago to today
            for (i in days - 1 downTo 0) {
                // Reset to today's midnight on every pass, then stepped back i days. DAY_OF_YEAR
                // rolls across year ends. With days=30, i runs 29..0, giving 29 days ago through
                // today, oldest first. days <= 0 returns an empty list.
                cal.timeInMillis = System.currentTimeMillis()
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                cal.add(Calendar.DAY_OF_YEAR, -i)
                val dateStr = fmt.format(cal.time)
                // Days with no key, or with a non-Int value, report 0.
                val amount = (allPrefs[DAY_PREFIX + dateStr] as? Int) ?: 0
                result.add(DailyBucket(date = dateStr, php = amount))
            }
        }
        return result
    }

    /**
     * Returns the ISO-8601 string of the first recorded earnings,
     * or null if no earnings have been recorded yet.
     */
    fun trackingSinceIso(): String? = prefs?.getString(KEY_FIRST_RECORD, null)

    /**
     * Returns the stored all-time total PHP earned.
     */
    fun lifetimeTotal(): Long = prefs?.getLong(KEY_LIFETIME, 0L) ?: 0L

    // ── Private helpers — MNL timezone formatting ────────────────────────

    /** Returns the SharedPreferences key for a given epoch-ms timestamp (Asia/Manila). */
    private fun dayKey(epochMs: Long): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // same applies to every other formatter in this file.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = MNL
        }
        return DAY_PREFIX + fmt.format(Date(epochMs))
    }

    /**
     * Given a day_* SharedPreferences key string, returns its start as epoch ms
     * (00:00:00 local time, Asia/Manila), or null if the key is malformed.
     * Format: "day_yyyy-MM-dd"
     */
    private fun parseDayKeyMs(key: String): Long? {
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = MNL
            }
            fmt.parse(key.removePrefix(DAY_PREFIX))?.time
        } catch (_: Exception) {
            null
        }
    }

    // ── Time boundary helpers (MNL timezone) ─────────────────────────────

    private fun dayStartMs(epochMs: Long, tz: TimeZone): Long {
        val cal = Calendar.getInstance(tz).also { it.timeInMillis = epochMs }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun weekStartMs(epochMs: Long, tz: TimeZone): Long {
        val cal = Calendar.getInstance(tz).also { it.timeInMillis = epochMs }
        cal.firstDayOfWeek = Calendar.MONDAY
        // This setting only affects week-number fields. It shapes how the one-week step back is
        // counted.
        cal.minimalDaysInFirstWeek = 4
        // With Monday as the first day of the week, this snaps to the Monday of the current
        // Monday–Sunday week, so a Sunday evening resolves to the Monday six days earlier.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // If the computed Monday lies after now, go back a week
        if (cal.timeInMillis > epochMs) {
            // Moves back exactly seven days, landing on the previous Monday at midnight.
            cal.add(Calendar.WEEK_OF_YEAR, -1)
        }
        return cal.timeInMillis
    }

    private fun monthStartMs(epochMs: Long, tz: TimeZone): Long {
        val cal = Calendar.getInstance(tz).also { it.timeInMillis = epochMs }
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun yearStartMs(epochMs: Long, tz: TimeZone): Long {
        val cal = Calendar.getInstance(tz).also { it.timeInMillis = epochMs }
        cal.set(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
