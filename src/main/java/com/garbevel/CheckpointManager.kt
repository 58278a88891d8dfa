/*
 * Wipes renter data from a shared tablet when a session ends, and also offers a read-only
 * diagnostic audit and a Device Owner factory reset. scheduleCheckpoint arms a main-looper timer
 * whose runnable calls runCheckpoint. runCheckpoint uses the running flag to block overlapping
 * runs, then runs executeCheckpoint on a new thread. That sequence picks non-system, non-excluded
 * packages, kills them, pauses, disables backups, clears their data through the Device Owner API,
 * runs pm clear and deletes external folders for the identity-binding list, removes accounts,
 * optionally cycles WiFi and re-enables backups. Whatever happens, the finally block clears
 * running and posts a LauncherActivity restart on the main thread.
 */
package com.garbevel

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * CheckpointManager — NUKE on session end.
 *
 * BOUNDARY SEPARATION:
 *   - GarbeVel's own package is excluded from the user-app wipe
 *   - Launchers, system core, input methods and WebView providers are NEVER nuked (ALWAYS_EXCLUDE)
 *   - System apps are excluded from the user-app wipe
 *
 * ACCOUNT HANDLING:
 *   removeAllAccounts(): Iterates AccountManager accounts and calls
 *   removeAccountExplicitly() for each. Rejected removals are logged and skipped.
 *
 * DEVICE OWNER REQUIREMENT:
 *   DevicePolicyManager.clearApplicationUserData() requires Device Owner.
 *   Provision via:
 *     adb shell dpm set-device-owner com.garbevel/.PisoDeviceAdminReceiver
 *
 * NUKE STEPS (in order):
 *   1. Enumerate safe-to-wipe user apps
 *   2. Kill all those apps (ActivityManager.killBackgroundProcesses)
 *   3. [1s pause]
 *   4. disableSamsungBackup() (exec bmgr disable)
 *   5. wipeAppData() (DevicePolicyManager.clearApplicationUserData)
 *      → logs external dir state of identity-binding packages after a successful wipe
 *   6. pmClearPackages(IDENTITY_BINDING_PACKAGES) (exec pm clear)
 *   7. wipeExternalAppData() (raw File.deleteRecursively on /sdcard/Android/data)
 *   8. removeAllAccounts()
 *   9. cycleWifi() (only if enabled in AppState)
 *  10. enableSamsungBackup() (re-enable bmgr)
 */
object CheckpointManager {

    /**
     * Every log line here uses this tag, which is what the audit's logcat filter relies on.
     */
    private const val TAG = "CheckpointManager"

    /**
     * This handler is bound to the main looper, so toasts, the delayed checkpoint runnable and the
     * final launcher restart all run on the UI thread even when posted from the worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile private var running = false

    /**
     * This holds the one armed checkpoint so cancelPending can remove it from the handler. Each
     * new schedule cancels the old one first, so this field tracks at most one queued delayed run.
     */
    private var pendingRunnable: Runnable? = null

    /**
     * System / launcher / Google / utility packages — NEVER nuke.
     * This is the hard exclusion list checked at runtime too.
     */
    private val ALWAYS_EXCLUDE = setOf(
        // Launchers (system)
        "com.android.launcher",
        "com.android.launcher2",
        "com.android.launcher3",
        "com.google.android.apps.nexuslauncher",
        // OEM launchers
        "com.sec.android.app.launcher",
        "com.miui.home",
        "com.huawei.android.launcher",
        "com.transsion.hilauncher",
        "com.oneplus.launcher",
        "com.oppo.launcher",
        "com.vivo.launcher",
        "com.realme.launcher",
        // System core
        "com.android.systemui",
        "com.android.phone",
        "com.android.settings",
        "com.android.providers.settings",
        // Google service stack
        "com.google.android.gms",          // play service core
        "com.google.android.gsf",          // Google Services Framework
        "com.google.android.gsf.login",    // GSF Login UI
        "com.google.android.packageinstaller",
        "com.android.vending",
        // Input methods (renters need a working keyboard)
        "com.android.inputmethod.latin",
        "com.google.android.inputmethod.latin",
        "com.samsung.android.honeyboard",
        "com.samsung.android.keyboard",
        "com.sohu.inputmethod.sogou.xiaomi",
        "com.baidu.input_mi",
        "com.cootek.smartinputv5",
        // WebView providers
        "com.google.android.webview",
        "com.android.webview",
        // Shell / system tools
        "com.android.shell",
        "android",
    )

    /**
     * Identity-binding packages targeted for belt-and-suspenders:
     *   1. clearApplicationUserData (via DevicePolicyManager Device Owner, when installed as user apps)
     *   2. pm clear (via exec — per-package confirmation pass)
     *   3. External storage raw deleteRecursively (raw file wipe)
     */
    private val IDENTITY_BINDING_PACKAGES = listOf(
        // Mobile Legends
        "com.mobile.legends",
        "com.mobile.legends.tw",
        "com.mobile.legends.kr",
        // Google Play Games
        "com.google.android.play.games",
        "com.google.android.gms.games",
        // Google apps
        "com.google.android.gm",
        "com.google.android.youtube",
        "com.google.android.apps.maps",
        "com.google.android.apps.photos",
        // Facebook family
        "com.facebook.katana",
        "com.facebook.lite",
        "com.facebook.orca",
        "com.facebook.services",
        // Samsung cloud / store
        "com.samsung.android.scloud",
        "com.sec.android.app.samsungapps",
    )

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Arm a timer. When delay expires: full NUKE runs.
     * The renter's gameplay loop is unaffected during the delay window.
     */
    fun scheduleCheckpoint(ctx: Context) {
        // When checkpoints are disabled this returns without touching an already armed timer. Only
        // an enabled call cancels and replaces the previous one.
        if (!AppState.isCheckpointEnabled(ctx)) return
        cancelPending()
        // The delay is read in seconds and scaled below, so 30 becomes 30000 ms. Multiplying by a
        // Long literal keeps the product in Long arithmetic.
        val delaySecs = AppState.getCheckpointDelaySecs(ctx)
        Log.d(TAG, "Checkpoint scheduled in ${delaySecs}s")
        // The application context is captured instead of ctx, so a runnable that fires long after
        // scheduling does not keep an Activity alive.
        val appCtx = ctx.applicationContext
        val runnable = Runnable { runCheckpoint(appCtx) }
        pendingRunnable = runnable
        handler.postDelayed(runnable, delaySecs * 1000L)
    }

    fun cancelPending() {
        // Removing by the stored reference drops only this runnable and leaves other posts on the
        // shared handler, such as toasts or the launcher restart, in the queue.
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
    }

    /**
     * KIOSK AUDIT — Phase 1 diagnostic.
     *
     * Run on a background thread. Logs to logcat (tag: CheckpointManager):
     *   1. Which identity-binding packages are installed on this tablet
     *   2. Which AccountManager accounts are present
     *   3. External storage state for com.mobile.legends, com.google.android.gms,
     *      com.google.android.play.games and com.facebook.katana
     *   4. Last update time and version of com.mobile.legends
     *
     * Read output with `adb logcat -s CheckpointManager`.
     */
    fun runKioskAudit(ctx: Context) {
        // All audit work runs on a new thread because package, account and file-tree lookups can
        // block. The method returns at once, and results appear only in logcat.
        Thread {
            Log.d(TAG, "══════════════════════════════════════════")
            Log.d(TAG, "  KIOSK AUDIT — Phase 1 Diagnostic Start ")
            Log.d(TAG, "══════════════════════════════════════════")

            // ── 1. Identity-binding packages on this device ───────────────
            val pm = ctx.packageManager
            Log.d(TAG, "--- Identity-Binding Packages Installed ---")
            for (pkg in IDENTITY_BINDING_PACKAGES) {
                // getPackageInfo throws NameNotFoundException for an absent package. That
                // exception is turned into false, so one missing package does not stop the loop.
                val installed = try { pm.getPackageInfo(pkg, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
                Log.d(TAG, "  ${if (installed) "✓ INSTALLED" else "✗ absent  "} : $pkg")
            }

            // ── 2. AccountManager accounts ────────────────────────────────
            Log.d(TAG, "--- AccountManager Accounts Present ---")
            // Reading accounts can throw, so the catch logs the message and lets the audit
            // continue to the storage checks.
            try {
                val am = AccountManager.get(ctx)
                val accounts = am.accounts
                if (accounts.isEmpty()) {
                    Log.d(TAG, "  (no accounts)")
                } else {
                    for (acc in accounts) {
                        Log.d(TAG, "  type=${acc.type}  name=${acc.name}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "  AccountManager read failed: ${e.message}")
            }

            // ── 3. External storage structure check ───────────────────────
            Log.d(TAG, "--- External Storage: /sdcard/Android/data/com.mobile.legends ---")
            // The heading names only the first package, but four folders are checked, and
            // auditExternalDir logs a line for each one.
            auditExternalDir("com.mobile.legends")
            auditExternalDir("com.google.android.gms")
            auditExternalDir("com.google.android.play.games")
            auditExternalDir("com.facebook.katana")

            // ── 4. MLBB last-update hint ──────────────────────────────────
            Log.d(TAG, "--- com.mobile.legends PackageInfo ---")
            try {
                val info = pm.getPackageInfo("com.mobile.legends", 0)
                Log.d(TAG, "  lastUpdateTime=${info.lastUpdateTime}  versionName=${info.versionName}")
            } catch (_: PackageManager.NameNotFoundException) {
                Log.d(TAG, "  com.mobile.legends not installed")
            }

            Log.d(TAG, "══════════════════════════════════════════")
            Log.d(TAG, "  KIOSK AUDIT — Done. Paste logcat to Sam.")
            Log.d(TAG, "══════════════════════════════════════════")
        }.start()
    }

    /**
     * Reports whether a package's external data folder still exists, logging a missing folder as
     * the desired result. For an existing folder it walks the tree twice. The first count includes
     * the folder itself and every subfolder. The second sums only file lengths and shows the size
     * in whole KB by integer division, so 5000 bytes prints as 4 KB.
     */
    private fun auditExternalDir(pkg: String) {
        val dir = File(Environment.getExternalStorageDirectory(), "Android/data/$pkg")
        if (!dir.exists()) {
            Log.d(TAG, "  $pkg  → /sdcard/Android/data/$pkg  DOES NOT EXIST ✓ (good)")
            return
        }
        val fileCount = dir.walkTopDown().count()
        val sizeBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        Log.w(TAG, "  $pkg  → STILL EXISTS ⚠️  ($fileCount entries, ${sizeBytes / 1024} KB)")
    }


    /**
     * Run full NUKE immediately on a background thread.
     * Updates UI toast on the main thread.
     */
    fun runCheckpoint(ctx: Context) {
        // A run already in flight causes an early exit, so a timer firing during a manually
        // started run, or the reverse, does not start a second wipe.
        if (running) {
            Log.w(TAG, "Checkpoint already in progress — skipping")
            return
        }
        // The flag is set on the caller's thread before the worker starts, so a second call made
        // right afterwards sees it.
        running = true
        val appCtx = ctx.applicationContext

        Log.d(TAG, "=== NUKE checkpoint starting ===")
        // Posting to the main handler shows the toast on the UI thread, whatever thread calls this
        // method.
        handler.post { Toast.makeText(appCtx, "🔄 Cleaning up session…", Toast.LENGTH_SHORT).show() }

        Thread {
            try {
                // An exception escaping the sequence is logged and swallowed. The steps after the
                // failing one do not run, but the finally block still resets the flag and returns
                // to the launcher.
                executeCheckpoint(appCtx)
            } catch (e: Exception) {
                Log.e(TAG, "Checkpoint failed: ${e.message}", e)
            } finally {
                // running is cleared before the launcher restart is posted, so a new checkpoint
                // can be accepted before the UI is back on LauncherActivity.
                running = false
                handler.post {
                    returnToLauncher(appCtx)
                    Log.d(TAG, "=== NUKE checkpoint complete ===")
                }
            }
        }.start()
    }

    // ── Core NUKE sequence ────────────────────────────────────────────────────

    private fun executeCheckpoint(ctx: Context) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pm = ctx.packageManager
        val own = ctx.packageName

        // Exclusion set: static list + this app's own package
        val safeExclude = ALWAYS_EXCLUDE + own

        // Enumerate user-installed apps to nuke (non-system only)
        val userApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .filter { app ->
                val isSystem = (app.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                // Both tests must pass to become a target. A launcher or keyboard from the
                // exclusion set that is installed as a user app is still spared, and this app
                // never targets its own package.
                !isSystem && app.packageName !in safeExclude
            }
            .map { it.packageName }

        // An empty list is allowed. The latch in wipeAppData then starts at zero and opens at
        // once, and the pm clear and external wipe steps still run because they use the fixed
        // identity-binding list instead.
        Log.d(TAG, "User apps to nuke: ${userApps.size}")

        // Step 1: KILL processes FIRST
        killApps(am, userApps)

        // Give Android's process manager a moment to release the killed processes.
        try { Thread.sleep(1000) } catch (_: InterruptedException) {}

        // Step 2: bmgr disable
        disableSamsungBackup(ctx)

        // Step 3: clearApplicationUserData (Device Owner API)
        // Logs post-wipe external dir state for identity-binding packages
        wipeAppData(ctx, userApps)

        // Step 4: pm clear confirmation pass (identity-binding packages only)
        pmClearPackages(IDENTITY_BINDING_PACKAGES)

        // Step 5: Raw external storage wipe (Layer 1)
        // Deletes the contents of /Android/data/<pkg>/ directly.
        wipeExternalAppData(ctx, IDENTITY_BINDING_PACKAGES)

        // Step 6: Remove all accounts
        removeAllAccounts(ctx)

        // Step 7: Cycle WiFi if enabled in settings
        if (AppState.isCheckpointCycleWifi(ctx)) cycleWifi(ctx)

        // Step 8: bmgr enable
        enableSamsungBackup()
    }

    /**
     * Each killBackgroundProcesses call that returns without throwing is counted. The total
     * therefore reflects accepted requests, and one failing package never stops the loop.
     */
    private fun killApps(am: ActivityManager, packages: List<String>) {
        var killed = 0
        for (pkg in packages) {
            try {
                am.killBackgroundProcesses(pkg)
                killed++
            } catch (e: Exception) {
                Log.w(TAG, "Could not kill $pkg: ${e.message}")
            }
        }
        Log.d(TAG, "Force-stopped $killed/${packages.size} apps")
    }

    /**
     * The API-level lint warning is suppressed because the SDK_INT check below guards the API 28
     * call at runtime.
     */
    @Suppress("NewApi")
    private fun wipeAppData(ctx: Context, packages: List<String>) {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(ctx, PisoDeviceAdminReceiver::class.java)

        // Without Device Owner status this posts a warning toast and returns, so no app data is
        // cleared and executeCheckpoint moves straight on to the pm clear pass.
        val isDeviceOwner = dpm.isDeviceOwnerApp(ctx.packageName)
        Log.d(TAG, "Wipe targets: ${packages.size} | Device Owner: $isDeviceOwner")

        if (!isDeviceOwner) {
            // Device Owner is not set up — this checkpoint cannot wipe anything.
            Log.e(TAG, "⚠️  Device Owner NOT provisioned — NUKE will NOT work!")
            handler.post {
                Toast.makeText(ctx, "⚠️ NUKE needs Device Owner setup", Toast.LENGTH_LONG).show()
            }
            return
        }

        // clearApplicationUserData is API 28+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.w(TAG, "clearApplicationUserData needs Android 9+ for Device Owner API")
            return
        }

        // CountDownLatch tracks when ALL wipe callbacks have fired.
        // We await with a 15-second timeout so we never hang indefinitely
        // if a package refuses or the callback is lost.
        var requested = 0
        // The latch starts at the package count, and each package counts down exactly once, either
        // in its result callback or in the catch when the request throws. The await below
        // therefore ends early only when every package has been accounted for.
        val latch = CountDownLatch(packages.size)

        for (pkg in packages) {
            try {
                // Signature (API 28+): (admin, packageName, executor, listener)
                // listener: (packageName: String, succeeded: Boolean) -> Unit
                // ctx.mainExecutor delivers the callback on the main thread.
                dpm.clearApplicationUserData(admin, pkg, ctx.mainExecutor) { wiped, success ->
                    if (success) {
                        Log.d(TAG, "✓ Wiped: $wiped")
                        // Diagnostic: log external dir state for identity-binding packages
                        if (wiped in IDENTITY_BINDING_PACKAGES || wiped == "com.mobile.legends") {
                            Log.d(TAG, "  [DIAG] $wiped wipe ok=true — checking external storage…")
                            auditExternalDir(wiped)
                        }
                    } else {
                        Log.w(TAG, "✗ Wipe failed: $wiped")
                    }
                    latch.countDown()
                }
                // This counter increases only when the call returned without throwing, so the
                // submitted total can be lower than the package count.
                requested++
            } catch (e: Exception) {
                Log.w(TAG, "clearApplicationUserData threw for $pkg: ${e.message}")
                // Counting down here keeps the latch total matched to the package count, so a
                // package whose request throws does not force the full 15-second wait.
                latch.countDown() // count it anyway so we don't stall the latch
            }
        }

        Log.d(TAG, "Wipe requests submitted: $requested/${packages.size}")

        // Wait for all callbacks — or 15s timeout
        val allDone = latch.await(15, TimeUnit.SECONDS)
        if (allDone) {
            Log.d(TAG, "✓ All wipe callbacks received — proceeding")
        } else {
            Log.w(TAG, "⚠ Wipe latch timed out after 15s — some apps may not be fully wiped")
        }

        // Additional settle time before the next wipe passes.
        try { Thread.sleep(2000) } catch (_: InterruptedException) {}
        Log.d(TAG, "Post-wipe settle complete")
    }

    /**
     * Log the content of MLBB's app data directories.
     * Lists app_webview, shared_prefs and files via `run-as com.mobile.legends ls -la`.
     */
    private fun inspectMlbbDataDir() {
        // Runs run-as with ls -la on each listed path and logs stdout line by line. If stdout is
        // empty it logs stderr instead, and if both are empty it logs a placeholder. An exec
        // failure is logged for that path and the loop moves on.
        Log.d(TAG, "--- MLBB /data/data inspection (post-wipe) ---")
        val paths = listOf(
            "/data/data/com.mobile.legends/",
            "/data/data/com.mobile.legends/app_webview/",
            "/data/data/com.mobile.legends/app_webview/Default/",
            "/data/data/com.mobile.legends/shared_prefs/",
            "/data/data/com.mobile.legends/files/",
        ).toTypedArray()
        for (path in paths) {
            try {
                val proc = Runtime.getRuntime().exec(arrayOf("run-as", "com.mobile.legends", "ls", "-la", path))
                // Both streams are read to the end before waitFor. The exit code is ignored, and
                // only the captured text decides which branch logs.
                val out = proc.inputStream.bufferedReader().readText().trim()
                val err = proc.errorStream.bufferedReader().readText().trim()
                proc.waitFor()
                when {
                    out.isNotEmpty() -> {
                        Log.d(TAG, "  [ls] $path:")
                        out.lines().forEach { Log.d(TAG, "    $it") }
                    }
                    err.isNotEmpty() -> Log.w(TAG, "  [ls] $path → $err")
                    else -> Log.d(TAG, "  [ls] $path → (empty/no output)")
                }
            } catch (e: Exception) {
                Log.w(TAG, "  run-as exec failed: ${e.message}")
            }
        }
        Log.d(TAG, "--- MLBB inspection done ---")
    }

    // ── Samsung bmgr helpers ──────────────────────────────────────────────────

    private fun disableSamsungBackup(ctx: Context) {
        try {
            // waitFor makes the toggle finish before the wipe steps start. A missing binary throws
            // and is logged as non-critical. The exit status is not read, so the log line only
            // records that the command ran.
            Runtime.getRuntime().exec(arrayOf("bmgr", "disable")).waitFor()
            Log.d(TAG, "Backup manager disabled for wipe window")
        } catch (e: Exception) {
            Log.w(TAG, "bmgr disable unavailable (non-critical): ${e.message}")
        }
    }

    private fun enableSamsungBackup() {
        try {
            // This runs last in executeCheckpoint and pairs with the disable step, so the window
            // with backups off spans the data, storage and account steps.
            Runtime.getRuntime().exec(arrayOf("bmgr", "enable")).waitFor()
            Log.d(TAG, "Backup manager re-enabled")
        } catch (e: Exception) {
            Log.w(TAG, "bmgr enable failed (non-critical): ${e.message}")
        }
    }

    // ── pm clear — OS-level confirmation pass ─────────────────────────────────

    /**
     * Run `pm clear --user 0 <pkg>` for each given package via exec.
     *
     * Runs after the processes were killed and clearApplicationUserData() was requested,
     * as a second, per-package confirmation pass.
     *
     * Packages in ALWAYS_EXCLUDE are refused.
     */
    private fun pmClearPackages(packages: List<String>) {
        Log.d(TAG, "--- pm clear pass (identity-binding packages) ---")
        for (pkg in packages) {
            // Safety: belt-and-suspenders guard in case of list corruption
            if (pkg in ALWAYS_EXCLUDE) {
                Log.e(TAG, "  ⛔ SAFETY BLOCK: $pkg is in ALWAYS_EXCLUDE — skipping pm clear")
                continue
            }
            try {
                // The command is passed as an array, so the package name reaches pm as one
                // argument without shell parsing. --user 0 limits the clear to the primary user.
                val proc = Runtime.getRuntime().exec(arrayOf("pm", "clear", "--user", "0", pkg))
                val stdout = proc.inputStream.bufferedReader().use { it.readText() }.trim()
                val stderr = proc.errorStream.bufferedReader().use { it.readText() }.trim()
                val exit = proc.waitFor()
                proc.destroy()
                // The outcome is judged from pm's printed text. An exact Success, ignoring case,
                // means cleared. Output containing failed or not installed is treated as a skip.
                // Anything else, such as empty stdout, logs the exit code and both streams.
                when {
                    stdout.equals("Success", ignoreCase = true) ->
                        Log.d(TAG, "  ✓ pm clear: $pkg")
                    stdout.contains("failed", ignoreCase = true) ||
                    stdout.contains("not installed", ignoreCase = true) ->
                        Log.d(TAG, "  – pm clear not installed / skipped: $pkg ($stdout)")
                    else ->
                        Log.w(TAG, "  ? pm clear $pkg → exit=$exit stdout='$stdout' stderr='$stderr'")
                }
            } catch (e: Exception) {
                Log.w(TAG, "  ✗ pm clear exec failed for $pkg: ${e.message}")
            }
        }
        Log.d(TAG, "--- pm clear pass done ---")
    }

    // ── Raw external storage wipe — Layer 1 ──────────────────────────────────

    /**
     * Delete the entire contents of /sdcard/Android/data/<pkg>/ for each
     * given package. The directory itself is kept.
     *
     * A SecurityException for a package is logged and that package is skipped.
     */
    private fun wipeExternalAppData(ctx: Context, packages: List<String>) {
        Log.d(TAG, "--- External app data wipe (Layer 1) ---")
        val sdcard = Environment.getExternalStorageDirectory()
        var wiped = 0
        var skipped = 0
        for (pkg in packages) {
            val dir = File(sdcard, "Android/data/$pkg")
            // Absent folders are counted as skipped, and the final log reports them as not
            // present.
            if (!dir.exists()) {
                skipped++
                continue
            }
            try {
                // listFiles returns null when the folder cannot be listed. That case is handled
                // like an empty folder and counted as wiped.
                val children = dir.listFiles()
                if (children.isNullOrEmpty()) {
                    // Directory exists but has nothing to delete
                    Log.d(TAG, "  ✓ External already empty: $pkg")
                    wiped++
                    continue
                }
                var allDeleted = true
                for (child in children) {
                    // deleteRecursively keeps going after a failed entry and returns false if
                    // anything in the subtree remains. One stubborn file therefore marks the
                    // package as partial, and it is not counted as wiped.
                    val ok = child.deleteRecursively()
                    if (!ok) {
                        Log.w(TAG, "  ⚠ Could not delete: ${child.name} in $pkg")
                        allDeleted = false
                    }
                }
                if (allDeleted) {
                    wiped++
                    Log.d(TAG, "  ✓ External contents wiped: $pkg")
                } else {
                    Log.w(TAG, "  ✗ External wipe partial: $pkg (some children not deleted)")
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "  ✗ External wipe blocked (SecurityException) for $pkg: ${e.message}")
                Log.w(TAG, "    → Confirm tablet is provisioned as Device Owner")
            } catch (e: Exception) {
                Log.w(TAG, "  ✗ External wipe failed for $pkg: ${e.message}")
            }
        }
        // The wiped count includes already-empty folders. Partial or failed packages are in
        // neither count, so wiped plus skipped can be less than the list size.
        Log.d(TAG, "External wipe done: $wiped wiped, $skipped not present")
    }

    // ── Remove all accounts ───────────────────────────────────────────────────

    /**
     * Remove ALL registered accounts from this tablet's AccountManager.
     *
     * Authenticators may reject removeAccountExplicitly() (commonly Google);
     * rejections are counted and logged, not treated as errors.
     *
     * SAFETY:
     *   - Only removes accounts — no files, no data
     *   - If removing a specific account throws, logs and skips
     *     (does not abort the whole checkpoint)
     */
    private fun removeAllAccounts(ctx: Context) {
        try {
            val am = AccountManager.get(ctx)
            // A SecurityException while reading accounts ends the method here. Any other exception
            // falls through to the outer catch.
            val accounts: Array<Account> = try {
                am.accounts  // requires GET_ACCOUNTS permission
            } catch (se: SecurityException) {
                Log.w(TAG, "No account access: ${se.message}")
                return
            }

            if (accounts.isEmpty()) {
                Log.d(TAG, "No accounts present — nothing to sign out")
                return
            }

            Log.d(TAG, "Attempting to remove ${accounts.size} account(s) of all types")
            var removed = 0
            var failed = 0

            for (account in accounts) {
                try {
                    // Returns true if the account was removed, false otherwise.
                    val ok = am.removeAccountExplicitly(account)
                    if (ok) {
                        removed++
                        Log.d(TAG, "✓ Removed ${account.type}: ${account.name}")
                    } else {
                        failed++
                        Log.d(TAG, "✗ Authenticator rejected removal of ${account.type}: ${account.name} (expected for Google)")
                    }
                } catch (e: Exception) {
                    failed++
                    Log.w(TAG, "Exception removing ${account.name}: ${e.message}")
                }
            }

            Log.d(TAG, "Account removal: $removed succeeded, $failed rejected (rejected is expected for Google)")

        } catch (e: Exception) {
            // The outer catch covers AccountManager.get and any other unexpected failure, so
            // account problems never stop the later WiFi and backup steps.
            Log.e(TAG, "removeAllAccounts failed: ${e.message}", e)
        }
    }

    // ── WiFi cycle ────────────────────────────────────────────────────────────

    /**
     * Brief WiFi off→on cycle, only if WiFi is currently on.
     */
    private fun cycleWifi(ctx: Context) {
        try {
            val wm = ctx.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wasEnabled = wm.isWifiEnabled
            // WiFi is toggled only when it was on, so a tablet that was offline stays offline.
            if (wasEnabled) {
                Log.d(TAG, "Cycling WiFi off→on")
                // The only pause between off and on is 500 ms. A failure from either setter lands
                // in the catch as non-fatal.
                wm.isWifiEnabled = false
                try { Thread.sleep(500) } catch (_: InterruptedException) {}
                wm.isWifiEnabled = true
            } else {
                Log.d(TAG, "WiFi was off — skipping cycle")
            }
        } catch (e: Exception) {
            Log.w(TAG, "WiFi cycle failed (non-fatal): ${e.message}")
        }
    }

    // ── Return to launcher ────────────────────────────────────────────────────

    private fun returnToLauncher(ctx: Context) {
        try {
            // NEW_TASK is needed because ctx is an application context. Together with CLEAR_TASK
            // it empties the task before LauncherActivity starts, so the user returns to a fresh
            // launcher instead of a leftover screen.
            val i = Intent(ctx, LauncherActivity::class.java)
                .apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                }
            ctx.startActivity(i)
        } catch (e: Exception) {
            Log.e(TAG, "returnToLauncher failed: ${e.message}")
        }
    }

    // ── Factory reset — last resort ───────────────────────────────────────────

    /**
     * TRIGGER: factory reset via DevicePolicyManager.wipeData().
     * Requires Device Owner (already required for the NUKE API).
     * Returns true if the wipe was requested.
     */
    fun triggerFactoryReset(ctx: Context, reason: String = "GarbeVel admin deep reset"): Boolean {
        // Any exception from the service lookup or wipeData is caught and reported as false. True
        // means wipeData was called without throwing, not that the reset has finished.
        return try {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // This uses the same Device Owner gate as wipeAppData: without it a toast is posted
            // and nothing is wiped.
            if (!dpm.isDeviceOwnerApp(ctx.packageName)) {
                Log.e(TAG, "Factory reset blocked — not Device Owner")
                handler.post {
                    Toast.makeText(ctx, "⚠️ Factory reset needs Device Owner", Toast.LENGTH_LONG).show()
                }
                return false
            }
            Log.w(TAG, "!!! FACTORY RESET triggered — device will reboot !!!")
            val flags = 1 // WIPE_EXTERNAL_STORAGE
            // The reason string is passed only on API 28 and later, which offer the two-argument
            // form. Older versions use the flags-only call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.wipeData(flags, reason)
            } else {
                dpm.wipeData(flags)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Factory reset failed: ${e.message}", e)
            false
        }
    }

}
