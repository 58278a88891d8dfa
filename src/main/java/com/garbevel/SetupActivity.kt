/*
 * Runs a fixed, ordered list of setup steps for a kiosk tablet, one screen at a time, and ends by
 * starting TimerService and opening LauncherActivity as a fresh task. showStep puts a step's text
 * and buttons on screen, and refreshCurrentStep runs that step's check lambda to set the checkmark
 * and decide whether Next is enabled. onResume calls the refresh again, so a grant made in a
 * Settings screen shows up when the user comes back. All navigation goes through the currentStep
 * index, and the lazily built steps list fixes both the order and the final step. The helper
 * methods at the bottom read permissions, input-method settings and power settings to feed the
 * check lambdas.
 */
package com.garbevel

import android.Manifest
import android.accounts.Account
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

/**
 * SetupActivity — guided wizard that walks through every required permission and setting.
 * Shows progress and green checkmarks for completed steps.
 * Uses a NestedScrollView so ALL content is always visible regardless of text length.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Lazy, so the system-service lookup runs only on first use, after the activity has a context;
     * a lookup in a plain field initializer would run before that.
     */
    private val dpm by lazy { getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager }
    /**
     * Names the admin receiver that the policy calls below (isAdminActive, setLockTaskPackages)
     * act on.
     */
    private val adminComponent by lazy { ComponentName(this, PisoDeviceAdminReceiver::class.java) }

    /**
     * These views are bound in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnNext: Button
    private lateinit var btnBack: Button
    private lateinit var btnSkip: Button
    private lateinit var tvStepTitle: TextView
    private lateinit var tvStepDesc: TextView
    private lateinit var tvStepNum: TextView
    private lateinit var btnAction: Button
    private lateinit var btnAction2: Button
    /**
     * Despite being a TextView, this shows an emoji mark that refreshCurrentStep sets to done or
     * pending.
     */
    private lateinit var ivCheck: TextView
    private lateinit var scrollContent: NestedScrollView

    /**
     * Index into steps, written only by showStep; the buttons keep it within 0..steps.size-1.
     */
    private var currentStep = 0

    /**
     * num is shown as text and is also compared as a string in showStep; a null actionLabel hides
     * the action button; optional lets Next stay enabled while check() is false; action runs when
     * the action button is tapped.
     */
    data class Step(
        val num: String,
        val title: String,
        val desc: String,
        val actionLabel: String?,
        val check: () -> Boolean,
        val optional: Boolean = false,
        val action: (() -> Unit)? = null
    )

    /** Quick status summary — just the "are we protected?" answer. */
    private fun statusSummary(): String {
        /**
         * Any Throwable from the device-owner query gives the fallback text instead of crashing
         * the caller.
         */
        return try {
            if (com.garbevel.KioskLockdown.isDeviceOwner(this))
                "✅ Device Owner — STATUS BAR DISABLED (bulletproof)"
            else
                "⚠️ No Device Owner — kiosk restrictions not active"
        } catch (t: Throwable) { "Status unavailable" }
    }

    /**
     * Check if any Google account is signed in on this device.
     * Returns true if at least one Google account found — these must be removed
     * for MLBB and other GPGS games to show a fresh login each session.
     */
    private fun hasGoogleAccount(): Boolean {
        return try {
            val am = android.accounts.AccountManager.get(this)
            // Only accounts of type "com.google" count; accounts of other types on the device are
            // ignored.
            val googleAccounts = am.getAccountsByType("com.google")
            googleAccounts.isNotEmpty()
        } catch (e: Exception) { false }
    }

    /**
     * Build the Google-account warning description text shown in the SetupActivity
     * wizard step. Shows the list of detected accounts and exactly how to remove them.
     */
    private fun buildGoogleAccountWarningDesc(): String {
        // A failed lookup becomes an empty array, so it takes the no-account branch below and
        // shows the all-clear text.
        val accounts = try {
            android.accounts.AccountManager.get(this).getAccountsByType("com.google")
        } catch (e: Exception) { emptyArray<Account>() }

        if (accounts.isEmpty()) {
            return "✅ No Google account detected on this tablet.\n\n" +
                   "Games like Mobile Legends will launch in guest/fresh mode every " +
                   "session — exactly what we want for a rental kiosk.\n\n" +
                   "You're good to go!"
        }

        // Each account name becomes one bullet line; for example, two accounts give two lines, "•
        // a" and "• b", joined by a newline.
        val accountList = accounts.joinToString("\n") { "• ${it.name}" }

        return "⚠️ Google account(s) detected:\n\n$accountList\n\n" +
               "Root cause: Mobile Legends and other Google Play Games (GPGS) titles " +
               "silently restore the player's account via GMS within ~2 seconds of " +
               "launch — even after a full NUKE wipe — because GPGS tokens live inside " +
               "com.google.android.gms which cannot be wiped without bricking the device.\n\n" +
               "RECOMMENDED FIX:\n" +
               "Remove the Google account(s) above via Settings → Accounts.\n\n" +
               "After removal, MLBB and all GPGS games will show a fresh login screen " +
               "every session — no manual logout needed.\n\n" +
               "Tap 'Open Settings → Accounts' to remove now, then come back.\n\n" +
               "If you intentionally need a Google account on this device (e.g. for Play Store installs), " +
               "tap SKIP — the NUKE checkpoint will still clear 95% of session state, but " +
               "MLBB may show the previous player until manually switched."
    }

    /**
     * Built on first access, which is showStep(0) in onCreate, so every lambda and
     * buildGoogleAccountWarningDesc run with a live activity. The step 4 description is therefore
     * a fixed string taken at that moment: removing an account and returning does not change the
     * text, although check lambdas run again on every refresh. The list order is the wizard order,
     * and the last entry is treated as the finish step by its index, not by its num.
     */
    private val steps by lazy { listOf(

        Step("1", "App Permissions",
            "GarbeVel needs the following permissions to function properly:\n\n" +
            "📍 Location — Required for WiFi scanning (Android requires location to scan nearby networks)\n\n" +
            "📶 Nearby WiFi — Required to manage WiFi connections\n\n" +
            "🔔 Notifications — Required on Android 13+ for the timer notification\n\n" +
            "🖼 Photos / Storage — Required for Wallpaper and Lock Screen background\n\n" +
            "Tap Grant to allow all permissions at once.",
            "Grant Permissions",
            check = { hasAllCorePermissions() },
            action = { requestAllCorePermissions() }
        ),

        Step("2", "Overlay Permission",
            "Allows the PIN gate, lock screen, and timer bubble to appear on top of any app.\n\n" +
            "Required for the core kiosk lock to function.",
            "Grant Permission",
            check = { Settings.canDrawOverlays(this) },
            action = { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"))) }
        ),

        Step("3", "Battery & Background (Recommended)",
            "Two settings that keep the GarbeVel timer running reliably:\n\n" +
            "⚡ STEP A — Disable Battery Optimization\n" +
            "Tap 'Disable Optimization' below — Android asks to ignore battery limits for GarbeVel. Tap Allow.\n\n" +
            "⚙️ STEP B — Set Background Activity to Unrestricted\n" +
            "Tap 'Open App Settings' below, then:\n" +
            "  Settings → Apps → GarbeVel → Battery → Set to 'Unrestricted'\n\n" +
            "Without these, Samsung's doze mode may pause the countdown timer when the screen turns off.",
            "Disable Optimization",
            check = { isBatteryOptDisabled() },
            action = { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"))) },
            optional = true
        ),

        Step("4", "Device Owner Lockdown (HIGHLY RECOMMENDED)",
            buildGoogleAccountWarningDesc() + "\n\n" +
            "This is THE fix for the notification-gear bypass on Samsung Android 15.\n\n" +
            "When GarbeVel is Device Owner, the system will:\n" +
            "• Completely disable the notification shade (swipe-down does nothing)\n" +
            "• Block uninstall of GarbeVel at the OS level\n" +
            "• Block Wi-Fi password changes\n" +
            "• Block force-stop / clear-data / factory reset\n" +
            "• Enable auto-reboot schedule\n\n" +
            "This uses Android's official kiosk API that Samsung honors.\n\n" +
            "Setup (one time, requires a PC):\n" +
            "1. Enable USB debugging in Developer Options\n" +
            "2. Connect tablet via USB\n" +
            "3. On PC, run:\n\n" +
            "adb shell dpm set-device-owner com.garbevel/.PisoDeviceAdminReceiver\n\n" +
            "4. Come back here and tap 'Verify'",
            "Verify Device Owner",
            check = { com.garbevel.KioskLockdown.isDeviceOwner(this) },
            optional = true,
            action = {
                // Live verification by checking dpm directly
                val isActive = com.garbevel.KioskLockdown.isDeviceOwner(this) ||
                    (dpm.isAdminActive(adminComponent) &&
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N &&
                        dpm.isDeviceOwnerApp(packageName))
                if (isActive) {
                    // Auto-apply lockdown right now
                    com.garbevel.KioskLockdown.engage(this)
                    // Shown only after engage has run, so the message follows the lockdown
                    // attempt.
                    android.widget.Toast.makeText(
                        this,
                        "✅ Device Owner confirmed! Lockdown applied. Notification shade disabled.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    // Runs the step's check again at once, so the checkmark can change without
                    // leaving and re-entering the screen.
                    refreshCurrentStep()
                } else {
                    // The step state is left as it was; Next stays enabled anyway because step 4
                    // is optional.
                    android.widget.Toast.makeText(
                        this,
                        "Not active yet. Run the adb command on your PC, then tap Verify again.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            }
        ),

        Step("5", "GarbeVel Safe Keyboard (CRITICAL)",
            "Samsung's built-in keyboard has a gear icon (⚙️) in its toolbar that opens system Settings — a direct bypass for kiosk users. The fix: install and select GarbeVel Safe Keyboard, which has NO gear, NO settings shortcut, NO language switcher, NO voice button, NO clipboard. Just pure QWERTY + numbers + symbols.\n\n" +
            "SETUP (one time, takes 30 seconds):\n\n" +
            "STEP A — Tap 'Enable Keyboard' below\n" +
            "  • Samsung keyboard manager opens\n" +
            "  • Toggle ON the 'GarbeVel' switch\n" +
            "  • Tap OK / Accept on the 'attention' warning\n" +
            "  • Press Back to return here\n\n" +
            "STEP B — Tap 'Select as Default' below\n" +
            "  • IME picker appears\n" +
            "  • Tap 'GarbeVel'\n\n" +
            "STEP C — Tap 'Verify' to confirm\n\n" +
            "Once selected, Device Owner's disabled status bar keeps the user from reaching Settings to change it back.",
            "Enable Keyboard",
            check = { isPisoKeyboardEnabled() && isPisoKeyboardSelected() },
            optional = false,
            action = {
                showKeyboardSetupDialog()
            }
        ),

        Step("6", "All Done! ✅",
            "GarbeVel is ready.\n\n" +
            "👤 ADMIN ACCESS\n" +
            "• Default PIN: 1234\n" +
            "• Triple-tap the timer bubble to open Admin panel\n" +
            "• Admin → Change PIN to set your own\n\n" +
            "🆘 EMERGENCY RECOVERY (save your master PIN first!)\n" +
            "• Hold your finger on the bubble for 5 seconds straight\n" +
            "• Feel the vibration → master PIN prompt appears\n" +
            "• Type your 8-digit master PIN → Emergency menu opens\n\n" +
            "⚠️ Open Admin panel NOW → long-press Close button → '🔐 View Recovery Secrets' and screenshot/write down your master PIN. If you forget it, the only way back in is factory reset.",
            null, // no action button
            check = { true }
        )
    ) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // Every view must be bound before showStep(0) below, since showStep and refreshCurrentStep
        // write to all of them.
        btnNext        = findViewById(R.id.btnNext)
        btnBack        = findViewById(R.id.btnBack)
        btnSkip        = findViewById(R.id.btnSkip)
        tvStepTitle    = findViewById(R.id.tvStepTitle)
        tvStepDesc     = findViewById(R.id.tvStepDesc)
        tvStepNum      = findViewById(R.id.tvStepNum)
        btnAction      = findViewById(R.id.btnAction)
        btnAction2     = findViewById(R.id.btnAction2)
        ivCheck        = findViewById(R.id.ivCheck)
        scrollContent  = findViewById(R.id.scrollContent)

        // Change PIN button, if the layout has one
        findViewById<Button>(R.id.btnChangePin)?.setOnClickListener {
            // The lookup is nullable, so a layout without btnChangePin skips this listener instead
            // of failing.
            showChangePinDialog()
        }

        // Also triggers the first build of the lazy steps list.
        showStep(0)

        btnNext.setOnClickListener {
            // With six steps, indices 0 to 4 move forward, and index 5 falls through to the finish
            // branch.
            if (currentStep < steps.size - 1) {
                showStep(currentStep + 1)
            } else {
                // Finish — start the timer service and go to launcher
                val svcIntent = Intent(this, TimerService::class.java)
                // On API 26 and above the foreground variant is used, and the platform then
                // expects the service to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svcIntent)
                else startService(svcIntent)
                startActivity(Intent(this, LauncherActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK replaces the current task, so Back from
                    // the launcher cannot return to this wizard.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                // Closes the wizard after the launcher has been asked to start.
                finish()
            }
        }

        btnBack.setOnClickListener {
            // On the first step, Back closes the activity instead of moving to index -1.
            if (currentStep > 0) showStep(currentStep - 1) else finish()
        }

        btnSkip.setOnClickListener {
            // Jumps to the last index without running the checks of the skipped steps; Next is
            // enabled there through the last-index rule in refreshCurrentStep.
            showStep(steps.size - 1)
        }
    }

    override fun onResume() {
        // Runs after onCreate on first start as well, when steps is already built, and again after
        // every return from a Settings screen or system dialog.
        super.onResume()
        // Refresh check status when returning from Settings
        refreshCurrentStep()
    }

    private fun showStep(index: Int) {
        currentStep = index
        // index must be in range, since steps[index] throws otherwise; every caller passes 0,
        // currentStep ± 1 within bounds, or steps.size - 1.
        val step = steps[index]

        // Uses the step's num string, not the index; for example, index 2 shows "Step 3 of 6".
        tvStepNum.text    = "Step ${step.num} of ${steps.size}"
        tvStepTitle.text  = step.title
        // Descriptions can be long; the scroll reset below is posted to the view's queue so it
        // runs after the new text has been laid out.
        tvStepDesc.text   = step.desc

        // Scroll to top so user always reads from the beginning
        scrollContent.post { scrollContent.scrollTo(0, 0) }

        if (step.actionLabel != null) {
            btnAction.visibility = View.VISIBLE
            btnAction.text = step.actionLabel
            // The listener is replaced on every showStep, so the button always runs the action of
            // the step on screen; a step with a label but a null action shows a button that does
            // nothing.
            btnAction.setOnClickListener { step.action?.invoke() }
        } else {
            btnAction.visibility = View.GONE
        }

        // Battery step: show a second button to open App Settings directly
        if (step.num == "3") {
            // The second button depends on the string compare with "3", so renumbering the battery
            // step would move or drop it.
            btnAction2.visibility = View.VISIBLE
            btnAction2.text = "⚙️ Open App Settings (Step B)"
            btnAction2.setOnClickListener {
                startActivity(Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:$packageName")
                ))
            }
        } else {
            btnAction2.visibility = View.GONE
        }

        // The final step relabels Next, and the Next handler in onCreate treats the same index as
        // finish.
        btnNext.text = if (index == steps.size - 1) "Launch GarbeVel ▶" else "Next ▶"
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // first step.
        btnBack.visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
        if (index < steps.size - 1) {
            btnSkip.visibility = View.VISIBLE
            btnSkip.text = "Skip All ▶▶"
        } else {
            // Skip has no meaning on the last step, so it is hidden there.
            btnSkip.visibility = View.INVISIBLE
        }

        // Brings the checkmark and the Next state in line with the step just shown.
        refreshCurrentStep()
    }

    private fun refreshCurrentStep() {
        // Guard for an out-of-range index; in normal flow showStep keeps currentStep valid.
        if (currentStep >= steps.size) return
        val step = steps[currentStep]
        // check() reads live system state each time, so a permission granted in Settings counts on
        // the next refresh.
        val done = step.check()
        ivCheck.text = if (done) "✅" else "⏳"
        // For example, step 2 without the overlay grant is not done, not optional and not last, so
        // Next is disabled; step 3 is optional, so Next is enabled even while its check is false.
        btnNext.isEnabled = done || step.optional || currentStep == steps.size - 1
    }

    // ── Lock Task Mode ─────────────────────────────────────────────────────
    private fun tryEnableLockTask() {
        // Without an active admin, this returns after a toast and makes no policy call.
        if (!dpm.isAdminActive(adminComponent)) {
            Toast.makeText(this, "Grant Device Admin first (Step 2), then come back.", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // This call throws SecurityException when the app is not device owner; the catch below
            // turns that into instructions.
            dpm.setLockTaskPackages(adminComponent, arrayOf(packageName))
            // The AppState flag is written only after setLockTaskPackages has succeeded.
            AppState.setLockTaskEnabled(this, true)
            Toast.makeText(this, "✅ Lock Task Mode enabled!", Toast.LENGTH_LONG).show()
            refreshCurrentStep()
        } catch (e: SecurityException) {
            // The dialog only explains the adb step; nothing is retried automatically.
            showLockTaskAdbDialog()
        }
    }

    private fun showLockTaskAdbDialog() {
        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("🔧 Device Owner Required")
            .setMessage(
                "setLockTaskPackages requires Device Owner.\n\n" +
                "Run this ONCE from your PC:\n\n" +
                "adb shell dpm set-device-owner com.garbevel/.PisoDeviceAdminReceiver\n\n" +
                "After running the command, come back and tap Enable Lock Task Mode again.\n\n" +
                "Without Device Owner, GarbeVel will use the overlay watchdog to block " +
                "swipe-down — this still works but is less strict."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    // ── Change PIN ─────────────────────────────────────────────────────────
    fun showChangePinDialog() {
        // The current PIN comes from AppState, and the new PIN is saved only inside the
        // onPinChanged callback.
        NumpadPinDialog.showChangePin(
            activity = this,
            currentPin = AppState.getAdminPin(this),
            onPinChanged = { newPin ->
                AppState.setAdminPin(this, newPin)
                android.widget.Toast.makeText(this,
                    "✅ PIN changed!", android.widget.Toast.LENGTH_LONG).show()
            }
        )
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    internal fun isPisoKeyboardSelected(): Boolean {
        // Any Throwable, or a missing setting, counts as not selected.
        return try {
            val current = android.provider.Settings.Secure.getString(
                contentResolver,
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD
            ) ?: return false
            // DEFAULT_INPUT_METHOD holds a "package/service" id; the trailing slash stops a
            // package such as "com.garbevelx" from matching.
            current.startsWith("$packageName/")
        } catch (t: Throwable) { false }
    }

    private fun isPisoKeyboardEnabled(): Boolean {
        return try {
            // A missing setting returns false through the elvis return, and any Throwable also
            // counts as not enabled.
            val enabled = android.provider.Settings.Secure.getString(
                contentResolver,
                android.provider.Settings.Secure.ENABLED_INPUT_METHODS
            ) ?: return false
            // The setting is a colon-separated list, and each entry is tested with a prefix match,
            // so anything after the component name does not matter.
            enabled.split(":").any { it.startsWith("$packageName/") }
        } catch (t: Throwable) { false }
    }

    /**
     * Smart keyboard setup flow with nuance handling.
     * First-time (not enabled): opens System Settings for the enable toggle.
     * Already enabled (but not default): opens IME picker.
     * Already default: just confirms verified state.
     */
    internal fun showKeyboardSetupDialog() {
        // Both flags are read once, when the dialog is built; the dialog shows the state at that
        // moment.
        val enabled = isPisoKeyboardEnabled()
        val selected = isPisoKeyboardSelected()

        val title: String
        val msg: String
        val primaryLabel: String
        val primaryAction: () -> Unit

        // Enabled is tested first, so a keyboard that reads as selected but not enabled still gets
        // Step A.
        when {
            !enabled -> {
                title = "Step A: Enable GarbeVel Keyboard"
                msg = "Samsung's keyboard manager will open.\n\n" +
                      "1. Find 'GarbeVel' in the list\n" +
                      "2. Toggle it ON\n" +
                      "3. Tap OK / Accept on the warning dialog\n" +
                      "4. Press Back to return here\n\n" +
                      "5. Then tap 'Enable Keyboard' again to proceed to Step B."
                primaryLabel = "Open Keyboard Manager"
                // The lambda runs only when the positive button is tapped; a failure to open
                // Settings becomes a toast instead of a crash.
                primaryAction = {
                    try {
                        // The intent opens the system input-method settings screen.
                        startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (t: Throwable) {
                        android.widget.Toast.makeText(this, "Cannot open: ${t.message}",
                            android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
            !selected -> {
                title = "Step B: Select as Default"
                msg = "✅ GarbeVel Keyboard is enabled.\n\n" +
                      "Now pick it as the active keyboard:\n\n" +
                      "1. Tap 'Open IME Picker' below\n" +
                      "2. Tap 'GarbeVel' in the list\n" +
                      "3. Come back here and tap 'Verify'."
                primaryLabel = "Open IME Picker"
                primaryAction = {
                    try {
                        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                            as android.view.inputmethod.InputMethodManager
                        // The user's choice in the picker is not reported back here; the step's
                        // checkmark changes only on a later refresh or Verify.
                        imm.showInputMethodPicker()
                    } catch (t: Throwable) {
                        android.widget.Toast.makeText(this, "Cannot open picker: ${t.message}",
                            android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> {
                title = "✅ Safe Keyboard Active"
                msg = "GarbeVel Safe Keyboard is enabled and selected as the default " +
                      "input method.\n\n" +
                      "The gear-icon bypass is now closed. Users can type normally but " +
                      "cannot reach system Settings through the keyboard toolbar."
                primaryLabel = "OK"
                // The already-done case has nothing left to open, so its button only closes the
                // dialog.
                primaryAction = { }
            }
        }

        // One builder serves all three cases; Cancel dismisses without running anything.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(primaryLabel) { _, _ -> primaryAction() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun isSetAsLauncher(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        // Resolves the HOME intent with flags 0; the result is true only when the resolved
        // activity belongs to this package.
        val resolved = packageManager.resolveActivity(intent, 0)
        return resolved?.activityInfo?.packageName == packageName
    }

    internal fun isBatteryOptDisabled(): Boolean {
        // Below API 23 there is no battery optimization to exempt from, so the step counts as
        // done.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        } else true
    }

    /** True if all core permissions (location, notifications, storage, nearby WIFI, bluetooth) granted. */
    internal fun hasAllCorePermissions(): Boolean {
        // Local helper so each permission check below is a single expression.
        fun granted(p: String) =
            ContextCompat.checkSelfPermission(this, p) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        // Only fine location counts; a coarse-only grant leaves this false.
        val location = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        // API 33 and above check READ_MEDIA_IMAGES; older versions check READ_EXTERNAL_STORAGE.
        val media = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            granted(Manifest.permission.READ_MEDIA_IMAGES)
        else granted(Manifest.permission.READ_EXTERNAL_STORAGE)
        val notifications = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            granted(Manifest.permission.POST_NOTIFICATIONS)
        else true
        val nearbyWifi = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            granted(Manifest.permission.NEARBY_WIFI_DEVICES)
        else true
        // On API 31 and above both Bluetooth permissions are needed; below that the check passes
        // without them.
        val bt = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            granted(Manifest.permission.BLUETOOTH_CONNECT) &&
            granted(Manifest.permission.BLUETOOTH_SCAN)
        else true
        // All of them must hold; for example, on API 30 only fine location and
        // READ_EXTERNAL_STORAGE decide the result.
        return location && media && notifications && nearbyWifi && bt
    }

    /** Request all core permissions in a single batch. */
    internal fun requestAllCorePermissions() {
        // The request list follows the same version gates as hasAllCorePermissions, so one request
        // covers everything that check needs.
        val perms = mutableListOf<String>()
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        else
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        // Request code 101; the step's check reads the grant state again on the next refresh.
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), 101)
    }

    private fun hasMediaPermission(): Boolean {
        // Same version split as the media check in hasAllCorePermissions.
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
        return ContextCompat.checkSelfPermission(this, perm) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun requestMediaPermission() {
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
        // Request code 99 keeps this single-permission request apart from the batch request above.
        ActivityCompat.requestPermissions(this, arrayOf(perm), 99)
    }
}
