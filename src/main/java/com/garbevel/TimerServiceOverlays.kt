package com.garbevel

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/*
 * The admin overlays of TimerService. Each builds its views in code (as SmartChargingOverlay builds
 * its dialogs): a dimmed FrameLayout root holding one card, added with wm.addView(root,
 * overlayParams()). The listeners are the TimerService…Closure classes; the closures that close an
 * overlay remove the root from service.wm.
 */

// Options of the sound spinners. The AppState defaults (beep 5 s / 1000 ms, tone 10 s / 1000 ms)
// are among them.
private val beepStartOptions    = intArrayOf(3, 5, 10, 15, 20, 30, 60)
private val beepIntervalOptions = intArrayOf(500, 1000, 2000, 3000, 5000)
private val toneStartOptions    = intArrayOf(5, 10, 15, 20, 30, 60)
private val toneIntervalOptions = intArrayOf(500, 1000, 2000, 3000, 5000)

// Minutes offered by the auto-reboot minute picker.
private val autoRebootMinuteOptions = IntArray(12) { it * 5 }

// How long the factory-reset button must be held.
private const val FACTORY_RESET_HOLD_MS = 5000L

// ── Shared builders ──────────────────────────────────────────────────────────

/** Dimmed full-screen root with a centred card; the card scrolls unless [scroll] is false. */
private fun TimerService.overlayCard(title: String, titleColor: Int = 0xFF00BFFF.toInt(), scroll: Boolean = true): Pair<FrameLayout, LinearLayout> {
    val dp = resources.displayMetrics.density
    val root = FrameLayout(this)
    root.setBackgroundColor(0xCC000000.toInt())
    val card = LinearLayout(this); card.orientation = LinearLayout.VERTICAL
    card.setBackgroundColor(0xFF1C1C2A.toInt()); card.setPadding(48, 40, 48, 32)
    card.addView(TextView(this).apply { text = title; textSize = 16f; setTextColor(titleColor); typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, 16) })
    val lp = FrameLayout.LayoutParams((340 * dp).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    if (scroll) {
        val sv = ScrollView(this)
        sv.addView(card)
        root.addView(sv, lp)
    } else {
        root.addView(card, lp)
    }
    return root to card
}

private fun TimerService.label(s: String, size: Float = 13f, color: Int = 0xFFCCCCCC.toInt()): TextView =
    TextView(this).apply { text = s; textSize = size; setTextColor(color); setPadding(0, 12, 0, 4) }

private fun TimerService.button(s: String, bg: Int, fg: Int = 0xFFFFFFFF.toInt()): Button =
    Button(this).apply {
        text = s; textSize = 13f; setTextColor(fg); setBackgroundColor(bg)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 12 }
    }

/** Two buttons side by side (left, right). */
private fun TimerService.buttonRow(left: Button, right: Button): LinearLayout {
    val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
    row.setPadding(0, 16, 0, 0)
    left.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 8 }
    right.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    row.addView(left); row.addView(right)
    return row
}

private fun TimerService.removeOverlay(root: View) {
    try { wm.removeView(root) } catch (_: Exception) {}
}

/** Index of the option nearest to [value], so a stored value always preselects an entry. */
private fun nearestIndex(options: IntArray, value: Int): Int =
    options.indices.minByOrNull { kotlin.math.abs(options[it] - value) } ?: 0

private fun TimerService.spinner(labels: List<String>, selected: Int): Spinner =
    Spinner(this, Spinner.MODE_DROPDOWN).apply {
        adapter = ArrayAdapter(this@spinner, android.R.layout.simple_spinner_item, labels).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        setBackgroundColor(0xFFEEEEEE.toInt())
        setSelection(selected)
    }

private fun secsLabel(s: Int) = "$s s"
private fun msLabel(ms: Int) = if (ms % 1000 == 0) "${ms / 1000} s" else "%.1f s".format(ms / 1000f)

// ── Sound settings ───────────────────────────────────────────────────────────

fun TimerService.showSoundSettingsOverlay() {
    val (root, card) = overlayCard("🔊 Sound Settings")

    val selBeepStart    = AtomicReference<Int?>(nearestIndex(beepStartOptions, AppState.getBeepStartSecs(this)))
    val selBeepInterval = AtomicReference<Int?>(nearestIndex(beepIntervalOptions, AppState.getBeepIntervalMs(this)))
    val selToneStart    = AtomicReference<Int?>(nearestIndex(toneStartOptions, AppState.getToneStartSecs(this)))
    val selToneInterval = AtomicReference<Int?>(nearestIndex(toneIntervalOptions, AppState.getToneIntervalMs(this)))

    card.addView(label("Warning beep starts (before end)"))
    card.addView(spinner(beepStartOptions.map(::secsLabel), selBeepStart.get()!!).apply {
        onItemSelectedListener = TimerServiceShowSoundSettingsOverlayClosure1x1(selBeepStart)
    })
    card.addView(label("Warning beep repeats every"))
    card.addView(spinner(beepIntervalOptions.map(::msLabel), selBeepInterval.get()!!).apply {
        onItemSelectedListener = TimerServiceShowSoundSettingsOverlayClosure1x2(selBeepInterval)
    })
    card.addView(label("Tick tone starts (before end)"))
    card.addView(spinner(toneStartOptions.map(::secsLabel), selToneStart.get()!!).apply {
        onItemSelectedListener = TimerServiceShowSoundSettingsOverlayClosure1x6(selToneStart)
    })
    card.addView(label("Tick tone repeats every"))
    card.addView(spinner(toneIntervalOptions.map(::msLabel), selToneInterval.get()!!).apply {
        onItemSelectedListener = TimerServiceShowSoundSettingsOverlayClosure1x7(selToneInterval)
    })

    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    val btnSave = button("Save", 0xFF00C851.toInt())
    card.addView(buttonRow(btnClose, btnSave))
    btnClose.setOnClickListener { removeOverlay(root) }
    btnSave.setOnClickListener {
        AppState.setBeepStartSecs(this, beepStartOptions[selBeepStart.get() ?: 0])
        AppState.setBeepIntervalMs(this, beepIntervalOptions[selBeepInterval.get() ?: 0])
        AppState.setToneStartSecs(this, toneStartOptions[selToneStart.get() ?: 0])
        AppState.setToneIntervalMs(this, toneIntervalOptions[selToneInterval.get() ?: 0])
        Toast.makeText(this, "✅ Sound settings saved", Toast.LENGTH_SHORT).show()
        removeOverlay(root)
    }

    wm.addView(root, overlayParams())
}

// ── Bubble size and opacity ──────────────────────────────────────────────────

fun TimerService.showBubbleSizeOverlay() {
    val (root, card) = overlayCard("🫧 Bubble Size")

    fun slider(title: String, valueView: TextView, max: Int, progress: Int, listener: SeekBar.OnSeekBarChangeListener) {
        val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
        row.addView(label(title).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) })
        row.addView(valueView)
        card.addView(row)
        // The listener is set after the stored value is shown, so opening changes nothing.
        card.addView(SeekBar(this).apply { this.max = max; this.progress = progress; setOnSeekBarChangeListener(listener) })
    }

    val bubble = AppState.getBubbleSizeDp(this)
    val restore = AppState.getRestoreSizeDp(this)
    val tvBubbleVal = label("$bubble dp", color = 0xFFFFFFFF.toInt())
    val tvRestoreVal = label("$restore dp", color = 0xFFFFFFFF.toInt())
    val tvBubbleAlphaVal = label(TimerService.percentLabel(AppState.getBubbleAlpha(this)), color = 0xFFFFFFFF.toInt())
    val tvExpandedAlphaVal = label(TimerService.percentLabel(AppState.getExpandedAlpha(this)), color = 0xFFFFFFFF.toInt())
    val tvRestoreAlphaVal = label(TimerService.percentLabel(AppState.getRestoreAlpha(this)), color = 0xFFFFFFFF.toInt())

    // Bubble 30–120 dp, restore bubble 12–60 dp, opacities 0–100 %.
    slider("Bubble size", tvBubbleVal, 90, bubble - 30,
        TimerServiceShowBubbleSizeOverlayClosure1x1(tvBubbleVal, this, this))
    slider("Restore bubble size", tvRestoreVal, 48, restore - 12,
        TimerServiceShowBubbleSizeOverlayClosure1x2(tvRestoreVal, this, this))
    slider("Bubble opacity", tvBubbleAlphaVal, 100, AppState.getBubbleAlpha(this),
        TimerServiceShowBubbleSizeOverlayClosure1x3(tvBubbleAlphaVal, this, this))
    slider("Expanded opacity", tvExpandedAlphaVal, 100, AppState.getExpandedAlpha(this),
        TimerServiceShowBubbleSizeOverlayClosure1x4(tvExpandedAlphaVal, this, this))
    slider("Restore bubble opacity", tvRestoreAlphaVal, 100, AppState.getRestoreAlpha(this),
        TimerServiceShowBubbleSizeOverlayClosure1x5(tvRestoreAlphaVal, this, this))

    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnClose.setOnClickListener { removeOverlay(root) }
    card.addView(btnClose)

    wm.addView(root, overlayParams())
}

// ── Launcher icon size ───────────────────────────────────────────────────────

fun TimerService.showIconSizeOverlay() {
    val (root, card) = overlayCard("🔲 Icon Size")
    val density = resources.displayMetrics.density
    val size = AppState.getIconSize(this)

    val tvVal = label("", color = 0xFFFFFFFF.toInt())
    tvVal.text = iconSizeLabel(size)
    card.addView(tvVal)

    // A row of preview icons that refreshIconPreview resizes with the slider.
    val previewRow = LinearLayout(this); previewRow.orientation = LinearLayout.HORIZONTAL
    previewRow.gravity = Gravity.CENTER
    previewRow.setPadding(0, 16, 0, 16)
    val icon = applicationInfo.loadIcon(packageManager)
    val previewIcons = List<View>(3) {
        ImageView(this).apply { setImageDrawable(icon); scaleType = ImageView.ScaleType.FIT_CENTER }
    }
    previewIcons.forEach { previewRow.addView(it) }
    refreshIconPreview(density, previewIcons, size)
    card.addView(previewRow)

    card.addView(SeekBar(this).apply {
        max = 100; progress = size
        setOnSeekBarChangeListener(TimerServiceShowIconSizeOverlayClosure1x5(tvVal, this@showIconSizeOverlay, density, previewIcons))
    })

    val close = TimerServiceShowIconSizeOverlayClosure1x6(this, root)
    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnClose.setOnClickListener { close() }
    card.addView(btnClose)

    wm.addView(root, overlayParams())
}

// ── Auto-reboot ──────────────────────────────────────────────────────────────

fun TimerService.showAutoRebootSettingsOverlay() {
    val (root, card) = overlayCard("🔁 Auto-Reboot")
    val closeDialog = AtomicReference<(() -> Unit)?>(null)
    val minuteOptions = autoRebootMinuteOptions

    val swEnable = Switch(this).apply {
        text = "Reboot daily"; setTextColor(0xFFFFFFFF.toInt())
        isChecked = AppState.isAutoRebootEnabled(this@showAutoRebootSettingsOverlay)
    }
    card.addView(swEnable)
    card.addView(label("Next: ${AutoReboot.nextRebootSummary(this)} (needs Device Owner; skipped during a session)"))

    val npHour = NumberPicker(this).apply {
        minValue = 0; maxValue = 23
        displayedValues = Array(24) { "%02d".format(it) }
        value = AppState.getAutoRebootHour(this@showAutoRebootSettingsOverlay)
    }
    val npMinute = NumberPicker(this).apply {
        minValue = 0; maxValue = minuteOptions.size - 1
        displayedValues = Array(minuteOptions.size) { "%02d".format(minuteOptions[it]) }
        value = nearestIndex(minuteOptions, AppState.getAutoRebootMinute(this@showAutoRebootSettingsOverlay))
    }
    val pickers = LinearLayout(this); pickers.orientation = LinearLayout.HORIZONTAL
    pickers.gravity = Gravity.CENTER
    pickers.addView(npHour)
    pickers.addView(label(":", 20f, 0xFFFFFFFF.toInt()).apply { setPadding(16, 0, 16, 0) })
    pickers.addView(npMinute)
    card.addView(pickers)

    val btnCancel = button("Cancel", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    val btnSave = button("Save", 0xFF00C851.toInt())
    card.addView(buttonRow(btnCancel, btnSave))

    closeDialog.set(TimerServiceShowAutoRebootSettingsOverlayClosure1x12(this, root))
    val save = TimerServiceShowAutoRebootSettingsOverlayClosure1x9(this, swEnable, npHour, minuteOptions, npMinute, closeDialog)
    val cancel = TimerServiceShowAutoRebootSettingsOverlayClosure1x11(closeDialog)
    btnSave.setOnClickListener { save() }
    btnCancel.setOnClickListener { cancel() }

    wm.addView(root, overlayParams())
}

// ── Checkpoint ───────────────────────────────────────────────────────────────

fun TimerService.showCheckpointSettingsOverlay() {
    val (root, card) = overlayCard("🧹 Checkpoint")

    val switchEnabled = Switch(this).apply {
        text = "Wipe renter data after each session"; setTextColor(0xFFFFFFFF.toInt())
        isChecked = AppState.isCheckpointEnabled(this@showCheckpointSettingsOverlay)
    }
    card.addView(switchEnabled)
    card.addView(label("Delay after session end (seconds)"))
    val etDelay = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(AppState.getCheckpointDelaySecs(this@showCheckpointSettingsOverlay).toString())
        setTextColor(0xFFFFFFFF.toInt())
    }
    card.addView(etDelay)
    val tvStatus = label("", 13f, 0xFFFFBB33.toInt())
    card.addView(tvStatus)

    TimerService.updateCheckpointStatus(tvStatus, switchEnabled, etDelay)
    etDelay.addTextChangedListener(TimerServiceShowCheckpointSettingsOverlayClosure1x2(tvStatus, switchEnabled, etDelay))
    switchEnabled.setOnCheckedChangeListener { _, _ -> TimerService.updateCheckpointStatus(tvStatus, switchEnabled, etDelay) }

    val factoryReset = TimerServiceShowCheckpointSettingsOverlayClosure1x3x1(this)
    val btnFactory = button("⚠️ Factory Reset (hold to confirm)", 0xFFCC2222.toInt())
    btnFactory.setOnClickListener { factoryReset() }
    card.addView(btnFactory)

    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    val btnSave = button("Save", 0xFF00C851.toInt())
    card.addView(buttonRow(btnClose, btnSave))
    btnClose.setOnClickListener { removeOverlay(root) }
    btnSave.setOnClickListener {
        // A blank delay keeps the stored one.
        val delay = etDelay.text.toString().trim().toIntOrNull() ?: AppState.getCheckpointDelaySecs(this)
        val enabled = switchEnabled.isChecked
        AppState.setCheckpointEnabled(this, enabled)
        AppState.setCheckpointDelaySecs(this, delay)
        // scheduleCheckpoint leaves an armed wipe alone once disabled, so disabling drops it here.
        if (!enabled) CheckpointManager.cancelPending()
        Toast.makeText(this, "✅ Checkpoint saved", Toast.LENGTH_SHORT).show()
        removeOverlay(root)
    }

    wm.addView(root, overlayParams())
}

fun TimerService.confirmAndFactoryReset() {
    val (root, card) = overlayCard("⚠️ Factory Reset", 0xFFFF4444.toInt())
    card.addView(label("This erases the whole tablet and reboots it (Device Owner only).\n" +
        "Press and hold the button for ${FACTORY_RESET_HOLD_MS / 1000} seconds to confirm."))

    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100; this.progress = 0
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 16 }
    }
    card.addView(progress)

    val holding = Ref.BooleanRef()
    val holdStart = Ref.LongRef()
    val tick = TimerServiceConfirmAndFactoryResetTickClosure1x1(holding, holdStart, FACTORY_RESET_HOLD_MS, progress, this, root, this, handler)

    val btnHold = button("HOLD TO RESET", 0xFFCC2222.toInt())
    btnHold.setOnTouchListener { _, ev ->
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                holding.element = true
                holdStart.element = System.currentTimeMillis()
                handler.post(tick)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (holding.element) {
                    holding.element = false
                    handler.removeCallbacks(tick)
                    // Let go before the hold completed: cancel and empty the bar.
                    if (System.currentTimeMillis() - holdStart.element < FACTORY_RESET_HOLD_MS) {
                        progress.progress = 0
                        Toast.makeText(this, "Released early — factory reset cancelled", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        true
    }
    card.addView(btnHold)

    val btnCancel = button("Cancel", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnCancel.setOnClickListener {
        holding.element = false
        handler.removeCallbacks(tick)
        removeOverlay(root)
    }
    card.addView(btnCancel)

    wm.addView(root, overlayParams())
}

// ── Bluetooth ────────────────────────────────────────────────────────────────

fun TimerService.showBluetoothOverlay() {
    val (root, card) = overlayCard("🔵 Bluetooth", scroll = false)
    val dp = resources.displayMetrics.density

    val tvStatus = label(if (PisoBluetoothManager.isEnabled(this)) "Bluetooth: ON" else "Bluetooth: OFF", 14f, 0xFFFFFFFF.toInt())
    card.addView(tvStatus)

    val deviceList = mutableListOf<BtDeviceInfo>()
    val adapter = TimerServiceShowBluetoothOverlayAdapterClosure1x1(deviceList, this, this, tvStatus)
    val btnScan = button("🔍 Scan Devices", 0xFF00BFFF.toInt(), 0xFF000000.toInt())
    card.addView(btnScan)

    val rv = RecyclerView(this).apply {
        layoutManager = LinearLayoutManager(this@showBluetoothOverlay)
        this.adapter = adapter
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (260 * dp).toInt()).apply { topMargin = 12 }
    }
    card.addView(rv)

    btnScan.setOnClickListener {
        if (!PisoBluetoothManager.isEnabled(this)) {
            tvStatus.text = "Bluetooth: OFF"
            Toast.makeText(this, "Turn Bluetooth on first", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        tvStatus.text = "Bluetooth: ON"
        val n = deviceList.size
        deviceList.clear()
        adapter.notifyItemRangeRemoved(0, n)
        btnScan.isEnabled = false
        btnScan.text = "Scanning…"
        PisoBluetoothManager.scan(this,
            TimerServiceShowBluetoothOverlayClosure1x2x1(this, deviceList, adapter),
            TimerServiceShowBluetoothOverlayClosure1x2x2(this, btnScan, deviceList))
    }

    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnClose.setOnClickListener {
        PisoBluetoothManager.stopScan()
        removeOverlay(root)
    }
    card.addView(btnClose)

    wm.addView(root, overlayParams())
}

// ── Uninstall ────────────────────────────────────────────────────────────────

fun TimerService.showUninstallConfirm() {
    val (root, card) = overlayCard("🗑 Uninstall GarbeVel", 0xFFFF4444.toInt())
    card.addView(label("This releases Device Owner and the kiosk lockdown, then opens the system uninstaller."))

    val close = TimerServiceShowUninstallConfirmClosure1x4(this, root)
    val btnCancel = button("Cancel", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    val btnConfirm = button("Uninstall", 0xFFCC2222.toInt())
    card.addView(buttonRow(btnCancel, btnConfirm))
    btnCancel.setOnClickListener { close() }
    btnConfirm.setOnClickListener {
        close()
        KioskLockdown.clearDeviceOwner(this)
        try {
            startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(this, "❌ Could not open the uninstaller: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    wm.addView(root, overlayParams())
}

// ── Emergency recovery ───────────────────────────────────────────────────────

fun TimerService.showEmergencyMenuOverlay() {
    val (root, card) = overlayCard("🚨 Emergency Menu", 0xFFFF4444.toInt())
    val closeDialog = AtomicReference<(() -> Unit)?>(null)
    closeDialog.set(TimerServiceShowEmergencyMenuOverlayClosure1x9(this, root))

    val resetPin = TimerServiceShowEmergencyMenuOverlayClosure1x3(this, closeDialog)
    val adminUnlock = TimerServiceShowEmergencyMenuOverlayClosure1x5(this, closeDialog)
    val nuclear = TimerServiceShowEmergencyMenuOverlayClosure1x7(closeDialog, this)

    card.addView(button("🔑 Reset admin PIN to 1234", 0xFF00BFFF.toInt(), 0xFF000000.toInt()).apply { setOnClickListener { resetPin() } })
    card.addView(button("🔓 Admin unlock", 0xFF00C851.toInt()).apply { setOnClickListener { adminUnlock() } })
    card.addView(button("💥 Nuclear reset", 0xFFCC2222.toInt()).apply { setOnClickListener { nuclear() } })
    card.addView(button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt()).apply { setOnClickListener { closeDialog.get()?.invoke() } })

    wm.addView(root, overlayParams())
}

fun TimerService.showNuclearConfirmCountdown() {
    val (root, card) = overlayCard("💥 Nuclear Reset", 0xFFFF4444.toInt())
    card.addView(label("Releases the lockdown, resets the admin PIN to 1234, turns auto-reboot off and drops Device Owner."))

    val tvCountdown = label("Firing in 10…", 22f, 0xFFFF4444.toInt()).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD }
    card.addView(tvCountdown)

    val cancelled = AtomicReference<Boolean?>(false)
    val seconds = AtomicReference<Int?>(10)
    val closeDialog = AtomicReference<(() -> Unit)?>(TimerServiceShowNuclearConfirmCountdownClosure1x3(this, root))
    val ticker = TimerServiceShowNuclearConfirmCountdownTickerClosure1x1(cancelled, seconds, tvCountdown, this, closeDialog, this)

    val btnCancel = button("Cancel", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnCancel.setOnClickListener {
        cancelled.set(true)
        handler.removeCallbacks(ticker)
        closeDialog.get()?.invoke()
        Toast.makeText(this, "Nuclear reset cancelled", Toast.LENGTH_SHORT).show()
    }
    card.addView(btnCancel)

    wm.addView(root, overlayParams())
    handler.postDelayed(ticker, 1000L)
}

fun TimerService.showRecoverySecretsOverlay() {
    val (root, card) = overlayCard("🗝 Recovery Secrets", 0xFFFFBB33.toInt())
    val secret = AppState.getEmergencyAdbSecret(this)

    fun value(s: String) = label(s, 14f, 0xFFFFFFFF.toInt()).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) }

    card.addView(label("Master recovery PIN"))
    card.addView(value(AppState.getMasterRecoveryPin(this)))
    card.addView(label("HTTP recovery token"))
    card.addView(value(AppState.getEmergencyHttpToken(this)))
    card.addView(label("ADB secret"))
    card.addView(value(secret))
    card.addView(label("ADB broadcast (action: unlock | reset_pin | nuke | menu)"))
    card.addView(value("adb shell am broadcast -a ${EmergencyUnlock.ACTION_EMERGENCY_UNLOCK} " +
        "-n $packageName/.EmergencyUnlockReceiver --es ${EmergencyUnlock.EXTRA_SECRET} $secret --es action unlock").apply { textSize = 11f })
    card.addView(label("Recovery log"))
    card.addView(value(AppState.getRecoveryEventLog(this).ifBlank { "(no events yet)" }).apply { textSize = 11f })

    val close = TimerServiceShowRecoverySecretsOverlayClosure1x12(this, root)
    val btnClose = button("Close", 0xFF333344.toInt(), 0xFFCCCCCC.toInt())
    btnClose.setOnClickListener { close() }
    card.addView(btnClose)

    wm.addView(root, overlayParams())
}
