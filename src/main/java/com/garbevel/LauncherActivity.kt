/*
 * A home-screen style activity that shows a grid of launchable apps and gates their use on the
 * shared countdown in AppState.secondsLeft. If the overlay permission, or the notification
 * permission on API 33+, is missing, onCreate hands off to SetupActivity. Otherwise it binds the
 * views, builds the grid, starts TimerService and registers its two receivers. While the activity
 * is resumed, two self-rescheduling handler loops run: one redraws the header timer each second,
 * and one re-collapses the notification shade every 250 ms and re-shows StatusBarShield while time
 * remains. Admin actions go through NumpadPinDialog with the admin PIN, then edit the hidden or
 * locked sets in AppState and call loadApps to rebuild the grid.
 */
package com.garbevel

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LauncherActivity : AppCompatActivity() {

    // TAP 3x on header 🔒 → immediately show the fullscreen expanded view
    private var headerAdminTapCount = 0
    /**
     * Time of the previous header tap in epoch milliseconds. A gap of more than 1500 ms since it
     * resets headerAdminTapCount to zero before the new tap is counted.
     */
    private var headerAdminTapTime  = 0L

    companion object {
        /**
         * Points at the live activity. It is set at the start of onCreate, before the permission
         * check, and set back to null in onDestroy.
         */
        var instance: LauncherActivity? = null
        /**
         * Action handled by reloadReceiver. That receiver is registered as not exported, so the
         * broadcast has to come from inside this app.
         */
        const val ACTION_RELOAD_APPS  = "com.garbevel.RELOAD_APPS"
        /**
         * Boolean extra read in both onCreate and onNewIntent. When it is true, the
         * manage-visibility dialog is posted 300 ms later.
         */
        const val EXTRA_SHOW_MANAGE_APPS = "show_manage_apps"
    }

    private lateinit var rvApps: RecyclerView
    private lateinit var tvHeaderTimer: TextView
    private lateinit var pinDialog: View
    private lateinit var etPin: EditText
    /**
     * Internal rather than private, so code elsewhere in the module can reach the admin panel
     * view.
     */
    internal lateinit var adminPanel: View
    private lateinit var switchBubbleVisible: android.widget.Switch

    private val handler = Handler(Looper.getMainLooper())

    private val dpm           by lazy { getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager }
    private val adminComponent by lazy { ComponentName(this, PisoDeviceAdminReceiver::class.java) }

    /**
     * Runs on the main looper and redraws the header once a second. For example, 3725 seconds
     * gives h=1, m=2, s=5 and shows "01:02:05", while 125 seconds drops the hour field and shows
     * "02:05".
     */
    private val headerTimerRunnable = object : Runnable {
        override fun run() {
            val secs = AppState.secondsLeft
            val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
            tvHeaderTimer.text = if (secs > 0)
                "⏱ ${if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)}"
            else "⏱ Locked"
            tvHeaderTimer.setTextColor(when {
                // Colour bands: above 60 seconds is cyan, 1 to 60 seconds is orange, and 0 or
                // below is red, with "Locked" as the text.
                secs > 60 -> 0xFF00E5FF.toInt(); secs > 0 -> 0xFFFF6600.toInt(); else -> 0xFFFF4444.toInt()
            })
            // Reposts itself indefinitely. Only removeCallbacks stops it, which onPause does.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Keeps the shade collapsed every 250 ms and restores the shield only while secondsLeft is
     * positive and the shield is not already showing. onPause, onDestroy and launchApp all remove
     * it.
     */
    private val shadeWatchdog = object : Runnable {
        override fun run() {
            collapseNotificationShade()
            if (!StatusBarShield.isShowing && AppState.secondsLeft > 0) StatusBarShield.show(this@LauncherActivity)
            handler.postDelayed(this, 250)
        }
    }

    private val reloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Rebuilds the grid from scratch. Any hidden or locked set written to AppState before
            // the broadcast shows up here.
            if (intent?.action == ACTION_RELOAD_APPS) loadApps()
        }
    }

    /**
     * Package waiting for a PIN. onAppClick sets it, and both callbacks of showAppPinDialog clear
     * it.
     */
    private var pendingLaunchPkg: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        // O_MR1 is API 27, where the activity methods replace the deprecated window flags used in
        // the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Android 8.1+: API-surface keys
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // Wrap in try/catch so onCreate() never crashes.
            try {
                // The safe cast plus the ?. call mean that a missing keyguard service skips the
                // dismiss instead of throwing.
                val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                km?.requestDismissKeyguard(this, null)
            } catch (_: Throwable) {}
        } else {
            // Android 8.0 and below: window flags
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Check if setup is needed
        if (!hasRequiredPermissions()) {
            // Returns before setContentView, so none of the lateinit views below are assigned on
            // this path.
            startActivity(Intent(this, SetupActivity::class.java))
            finish(); return
        }

        setContentView(R.layout.activity_launcher)

        rvApps            = findViewById(R.id.rvApps)
        tvHeaderTimer     = findViewById(R.id.tvHeaderTimer)
        pinDialog         = findViewById(R.id.pinDialog)
        etPin             = findViewById(R.id.etPin)
        adminPanel        = findViewById(R.id.adminPanel)
        switchBubbleVisible  = findViewById(R.id.switchBubbleVisible)

        // The span count is read from AppState here, and loadApps reads it again so a changed
        // column count applies on the next reload.
        rvApps.layoutManager = GridLayoutManager(this, AppState.getIconGridColumns(this))
        // Set before the listener is attached, so this initial state is not written back to
        // AppState or TimerService.
        switchBubbleVisible.isChecked = AppState.isBubbleVisible(this)
        switchBubbleVisible.setOnCheckedChangeListener { _, checked ->
            AppState.setBubbleVisible(this, checked)
            TimerService.instance?.setBubbleVisibility(checked)
        }

        // Triple-tap header 🔒 → instantly switch to the fullscreen expanded view
        findViewById<View>(R.id.btnHeaderAdmin).setOnClickListener {
            val now = System.currentTimeMillis()
            // Example: taps at 0, 800 and 1400 ms reach a count of 3 and open the expanded view. A
            // fourth tap at 3000 ms is more than 1500 ms after the last one, so the count restarts
            // at 1.
            if (now - headerAdminTapTime > 1500) headerAdminTapCount = 0
            headerAdminTapTime = now
            headerAdminTapCount++
            if (headerAdminTapCount >= 3) {
                headerAdminTapCount = 0
                TimerService.instance?.showFullscreenExpanded()
            }
        }

        // Runs after every view above is bound, because setupAdminPanel and loadApps dereference
        // those lateinit fields.
        setupAdminPanel()
        loadApps()
        startTimerService()
        applyKioskMode()

        registerReceiver(reloadReceiver, IntentFilter(ACTION_RELOAD_APPS),
            Context.RECEIVER_NOT_EXPORTED)

        // Listen for screen-on / user-present to dismiss the keyguard
        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // On API 33+ the three-argument overload is given an explicit not-exported flag. Older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenOnReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenOnReceiver, screenFilter)
        }

        // If opened with the manage-apps extra, show the dialog
        if (intent?.getBooleanExtra(EXTRA_SHOW_MANAGE_APPS, false) == true) {
            // Same delayed handling as onNewIntent, covering the case where the activity is first
            // created with the extra.
            handler.postDelayed({ showManageAppsDialog() }, 300)
        }
    }

    // Screen on → dismiss keyguard
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    // The dismiss request is sent at 0, 250 and 800 ms. Each call returns early
                    // once the keyguard is no longer locked, so extra attempts do nothing.
                    requestKeyguardDismiss()
                    handler.postDelayed({ requestKeyguardDismiss() }, 250)
                    handler.postDelayed({ requestKeyguardDismiss() }, 800)
                    KioskLockdown.clearPasswordAndDisableKeyguard(this@LauncherActivity)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra(EXTRA_SHOW_MANAGE_APPS, false) == true)
            handler.postDelayed({ showManageAppsDialog() }, 300)
    }

    override fun onResume() {
        super.onResume()
        makeFullscreen()
        // Ask keyguard to dismiss
        requestKeyguardDismiss()
        // Make sure the task is not pinned
        try { stopLockTask() } catch (_: Exception) {}
        // Removing before posting leaves exactly one copy of each loop queued, even when onResume
        // runs several times in a row.
        handler.removeCallbacks(shadeWatchdog); handler.post(shadeWatchdog)
        handler.removeCallbacks(headerTimerRunnable); handler.post(headerTimerRunnable)
        // Re-reads the stored flag, so a change made elsewhere while the activity was paused shows
        // up in the switch.
        switchBubbleVisible.isChecked = AppState.isBubbleVisible(this)
        requestKeyguardDismiss()
        KioskLockdown.clearPasswordAndDisableKeyguard(this)
        try { KioskLockdown.rescueImeRestriction(this) } catch (_: Throwable) {}
    }

    /**
     * Returns quietly below API 27, when the keyguard service is unavailable, or when the keyguard
     * is not locked. Any throwable is logged at warn level and does not propagate.
     */
    private fun requestKeyguardDismiss() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager ?: return
            if (!km.isKeyguardLocked) return
            km.requestDismissKeyguard(this, KeyguardDismissLogger())
        } catch (t: Throwable) {
            Log.w("LauncherActivity", "requestKeyguardDismiss failed: ${t.message}")
        }
    }

    /**
     * The shield and the shade loop are only maintained while the launcher is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(shadeWatchdog)
        handler.removeCallbacks(headerTimerRunnable)
        StatusBarShield.hide(this)
    }

    /**
     * Returns false if overlay drawing is not allowed, or on API 33+ if POST_NOTIFICATIONS is not
     * granted. Otherwise it returns true.
     */
    private fun hasRequiredPermissions(): Boolean {
        if (!Settings.canDrawOverlays(this)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return true
    }

    private fun startTimerService() {
        val i = Intent(this, TimerService::class.java)
        // From API 26 the service has to be started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i)
        else startService(i)
    }

    /**
     * Lists every launcher activity and drops this app's own package and any package in the hidden
     * set. It then sorts the rest with AppLabelComparator and installs a new adapter, which gets
     * the locked set plus click and long-press callbacks.
     */
    internal fun loadApps() {
        val pm = packageManager
        val hidden = AppState.getHiddenApps(this)
        val locked = AppState.getLockedApps(this)
        val cols   = AppState.getIconGridColumns(this)
        (rvApps.layoutManager as? GridLayoutManager)?.spanCount = cols

        val launchIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val resolveInfos: List<ResolveInfo> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // On API 33+ the flags are wrapped in ResolveInfoFlags, and the deprecated int
                // overload is used below that.
                pm.queryIntentActivities(launchIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(launchIntent, PackageManager.MATCH_ALL)

        // Filtering is by package, so a package with several launcher activities is hidden or
        // shown as a whole.
        val apps = resolveInfos
            .filter { it.activityInfo.packageName != packageName }
            .filter { it.activityInfo.packageName !in hidden }
            .map { AppInfo(it.loadLabel(pm).toString(), it.activityInfo.packageName, it.loadIcon(pm)) }
            .sortedWith(AppLabelComparator())

        rvApps.adapter = AppGridAdapter(apps, locked, { app -> onAppClick(app) }, { app -> showAppOptions(app) })
    }

    private fun onAppClick(app: AppInfo) {
        // Taps do nothing once the countdown reaches zero or below.
        if (AppState.secondsLeft <= 0) return
        // Locked apps are not started directly. The package is parked in pendingLaunchPkg, and
        // launching waits for the PIN callback.
        if (AppState.isLocked(this, app.packageName)) {
            pendingLaunchPkg = app.packageName
            showAppPinDialog(app.label)
        } else launchApp(app.packageName)
    }

    /**
     * Stops the shade loop and hides the shield before handing off, so they do not act on top of
     * the launched app. onResume restarts the loop.
     */
    private fun launchApp(pkg: String) {
        handler.removeCallbacks(shadeWatchdog)
        StatusBarShield.hide(this)
        try { stopLockTask() } catch (_: Exception) {}
        // If the package has no launch intent, nothing starts, and the shade loop stays off until
        // the next onResume.
        packageManager.getLaunchIntentForPackage(pkg)?.let { startActivity(it) }
    }

    private fun showAppOptions(app: AppInfo) {
        // Captured when the dialog is built. Both the second item's label and the
        // ToggleAppLockAction it creates use this snapshot.
        val isLocked = AppState.isLocked(this, app.packageName)
        AlertDialog.Builder(this, R.style.GarbeVel_Dialog)
            .setTitle(app.label)
            .setItems(arrayOf(
                "👁 Hide this app",
                if (isLocked) "🔓 Remove PIN lock" else "🔒 Require PIN to open"
            )) { _, which ->
                when (which) {
                    // Index 0 is hide and index 1 is the lock toggle, matching the order of the
                    // items array above.
                    0 -> showAdminConfirmDialog("Hide \"${app.label}\"?", HideAppAction(this, app))
                    1 -> showAdminConfirmDialog(if (isLocked) "Remove PIN lock from \"${app.label}\"?" else "Require PIN to open \"${app.label}\"?", ToggleAppLockAction(isLocked, this, app))
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showAdminConfirmDialog(message: String, onConfirmed: () -> Unit) {
        // Every admin-gated action checks against whatever admin PIN AppState holds at the moment
        // the prompt opens.
        NumpadPinDialog.show(this, "🔑 Admin PIN Required", message, AppState.getAdminPin(this), onConfirmed)
    }

    private fun showAppPinDialog(appName: String) {
        // Uses the admin PIN for per-app locks too. Both callbacks clear pendingLaunchPkg, so an
        // abandoned attempt cannot launch later.
        NumpadPinDialog.show(this, "🔒 PIN Required", "Enter PIN to open $appName",
            AppState.getAdminPin(this),
            { pendingLaunchPkg?.let { launchApp(it) }; pendingLaunchPkg = null },
            { pendingLaunchPkg = null })
    }

    private fun setupAdminPanel() {
        pinDialog.visibility = View.GONE

        // Long-press on the root layout opens the admin PIN prompt.
        findViewById<View>(R.id.rootLayout).setOnLongClickListener {
            NumpadPinDialog.show(this, "🔑 Admin PIN", "Enter PIN to open admin panel",
                AppState.getAdminPin(this),
                ShowAdminPanelAction(this))
            true
        }

        pinDialog.findViewById<View?>(R.id.btnCancelPin)?.setOnClickListener  { pinDialog.visibility = View.GONE; etPin.setText("") }
        pinDialog.findViewById<View?>(R.id.btnConfirmPin)?.setOnClickListener { pinDialog.visibility = View.GONE; etPin.setText("") }

        adminPanel.findViewById<View>(R.id.btnManageApps).setOnClickListener   { adminPanel.visibility = View.GONE; showManageAppsDialog() }
        adminPanel.findViewById<View>(R.id.btnManageLocked).setOnClickListener { adminPanel.visibility = View.GONE; showManageLockedAppsDialog() }
        adminPanel.findViewById<View>(R.id.btnAdd30Admin).setOnClickListener  {
            // Adds 1800 seconds. If TimerService is not running, the ?: fallback adds the time
            // directly to AppState.
            TimerService.instance?.addTime(1800) ?: run { AppState.secondsLeft += 1800 }; adminPanel.visibility = View.GONE
        }
        adminPanel.findViewById<View>(R.id.btnAdd60Admin).setOnClickListener  {
            TimerService.instance?.addTime(3600) ?: run { AppState.secondsLeft += 3600 }; adminPanel.visibility = View.GONE
        }
        adminPanel.findViewById<View>(R.id.btnLockNowAdmin).setOnClickListener {
            // Without the service, locking means zeroing secondsLeft and clearing timerRunning in
            // AppState.
            TimerService.instance?.showLockOverlay() ?: run { AppState.secondsLeft = 0; AppState.timerRunning = false }
            adminPanel.visibility = View.GONE
        }
        adminPanel.findViewById<View>(R.id.btnChangePin).setOnClickListener  { adminPanel.visibility = View.GONE; showChangePinDialog() }
        adminPanel.findViewById<View>(R.id.btnBeepSettings).setOnClickListener  {
            adminPanel.visibility = View.GONE
            // Without a running TimerService there is no fallback, only a toast.
            TimerService.instance?.showSoundSettingsOverlayPublic() ?: run {
                Toast.makeText(this, "Service not ready", Toast.LENGTH_SHORT).show()
            }
        }
        adminPanel.findViewById<View>(R.id.btnSetupWizard).setOnClickListener {
            adminPanel.visibility = View.GONE
            startActivity(Intent(this, SetupActivity::class.java))
        }
        adminPanel.findViewById<View>(R.id.btnCloseAdmin).setOnClickListener    { adminPanel.visibility = View.GONE }
    }

    // "Manage App Visibility" — includes ALL installed launchable apps
    // (hidden apps are NOT in the grid, so we must enumerate from PackageManager directly)
    private fun showManageAppsDialog() {
        val pm      = packageManager
        val apps    = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            if (android.os.Build.VERSION.SDK_INT >= 23) PackageManager.MATCH_ALL else 0
        )
            .filter { it.activityInfo.packageName != packageName }
            .sortedWith(ResolveInfoLabelComparator(pm))
        val hidden  = AppState.getHiddenApps(this).toMutableSet()
        val labels  = apps.map { it.loadLabel(pm).toString() }.toTypedArray()
        // A checked box means visible, so a package starts checked when it is not in the hidden
        // set.
        val checked = apps.map { it.activityInfo.packageName !in hidden }.toBooleanArray()

        AlertDialog.Builder(this, R.style.GarbeVel_Dialog)
            .setTitle("👁 Manage App Visibility")
            .setMessage("✔ Checked = shown in grid     ✘ Unchecked = hidden")
            .setMultiChoiceItems(labels, checked) { _, i, isChecked ->
                val pkg = apps[i].activityInfo.packageName
                // Toggling adds or removes the package by index into the same sorted apps list
                // that produced the labels.
                if (isChecked) hidden.remove(pkg) else hidden.add(pkg)
            }
            .setPositiveButton("Save") { _, _ -> AppState.setHiddenApps(this, hidden); loadApps()
                Toast.makeText(this, "✅ App visibility saved", Toast.LENGTH_SHORT).show() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showManageLockedAppsDialog() {
        val pm     = packageManager
        val apps   = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            if (android.os.Build.VERSION.SDK_INT >= 23) PackageManager.MATCH_ALL else 0
        )
            .filter { it.activityInfo.packageName != packageName }
            .sortedWith(ResolveInfoLabelComparator(pm))
        // Same copy-then-Save pattern as showManageAppsDialog, but inverted: a checked box means
        // the package is in the locked set.
        val locked = AppState.getLockedApps(this).toMutableSet()
        val labels   = apps.map { "🔒 ${it.loadLabel(pm)}" }.toTypedArray()
        val checked  = apps.map { it.activityInfo.packageName in locked }.toBooleanArray()
        AlertDialog.Builder(this, R.style.GarbeVel_Dialog)
            .setTitle("🔒 PIN-Protected Apps")
            .setMultiChoiceItems(labels, checked) { _, i, isChecked ->
                val pkg = apps[i].activityInfo.packageName
                if (isChecked) locked.add(pkg) else locked.remove(pkg)
            }
            .setPositiveButton("Save") { _, _ -> AppState.setLockedApps(this, locked); loadApps()
                Toast.makeText(this, "PIN locks saved", Toast.LENGTH_SHORT).show() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showChangePinDialog() {
        // NumpadPinDialog is given the current PIN, and onPinChanged stores the new one in
        // AppState.
        NumpadPinDialog.showChangePin(this, AppState.getAdminPin(this), onPinChanged = { newPin ->
            AppState.setAdminPin(this, newPin)
            Toast.makeText(this, "✅ PIN changed!", Toast.LENGTH_LONG).show()
        })
    }

    private fun makeFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the window draws behind the system bars. Both bars are hidden and
            // reappear only briefly after a swipe.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Below API 30 the same effect comes from the immersive-sticky flags on the decor
            // view.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus returning, for example after a dialog closes, can bring the bars back, so the
            // bars are hidden again here.
            makeFullscreen()
            // Also try to dismiss keyguard whenever we get focus
            requestKeyguardDismiss()
        }
    }

    /**
     * The override is empty, so Back does nothing on this screen.
     */
    @Deprecated("Deprecated in Java") override fun onBackPressed() {}

    // Make sure the task is not pinned.
    private fun applyKioskMode() {
        // Ends any lock-task pinning. Failures are swallowed.
        try { stopLockTask() } catch (_: Exception) {}
    }

    private fun collapseNotificationShade() {
        try {
            // Reaches StatusBarManager through reflection on the "statusbar" service. It tries
            // collapse first and falls back to collapsePanels if that method is missing. Every
            // exception is swallowed.
            val sb = getSystemService("statusbar") ?: return
            val cls = Class.forName("android.app.StatusBarManager")
            try { cls.getMethod("collapse").invoke(sb) } catch (_: NoSuchMethodException) { cls.getMethod("collapsePanels").invoke(sb) }
        } catch (_: Exception) {}
        // CLOSE_SYSTEM_DIALOGS is only sent below Android 12
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Added as a second way to close the shade on API levels below 31, with any failure
            // ignored.
            try { @Suppress("DEPRECATION") sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared pointer so it no longer refers to a destroyed activity.
        instance = null
        handler.removeCallbacks(shadeWatchdog)
        StatusBarShield.hide(this)
        try { stopLockTask() } catch (_: Exception) {}
        // Each unregister has its own try, so a failure on one still lets the other run.
        try { unregisterReceiver(reloadReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(screenOnReceiver) } catch (_: Exception) {}
    }
}
