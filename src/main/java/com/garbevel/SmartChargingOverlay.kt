/*
 * Shows a full-screen overlay window that lists the charging slots held by SmartChargingManager,
 * one row per slot, and turns edits and button taps into manager calls. Construction inflates the
 * layout, wires the header buttons, routes the manager's onSlotsUpdated to refreshSlotsList and
 * loads the slots; any migration conflicts reported during loading open as small separate overlay
 * windows. show() attaches the window, registers the base-change receiver, starts
 * BatterySenderService and starts polling, while hide() stops polling, unregisters and detaches,
 * with isShowing guarding both against repeat calls. Row actions find their slot's current index
 * by identity before each manager call. destroy() hides if needed and then destroys the manager.
 */
package com.garbevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

/**
 * Modal overlay for Smart Charging. The ESP32 address comes from AppState;
 * channels are detected from the ESP32 when the user taps "Detect".
 */
class SmartChargingOverlay(private val context: Context) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Owns the slot list, polling and all ESP32 calls; the overlay reads slots only through
     * getSlots() and learns of changes through onSlotsUpdated.
     */
    internal val chargingManager = SmartChargingManager(context)

    /**
     * These lateinit views are assigned by inflateLayout() during init, before any other method
     * can run, so they are always set when accessed.
     */
    private lateinit var overlayView: View
    private lateinit var slotsContainer: LinearLayout
    private lateinit var tvEsp32Url: android.widget.TextView

    /**
     * Tracks whether overlayView is attached to the WindowManager; adding an already attached view
     * or removing a detached one throws, so show() and hide() check this first.
     */
    private var isShowing = false

    // Re-apply when the single ESP32 base changes (edited via the timer bubble).
    private val baseChangedReceiver = object : BroadcastReceiver() {
        // Only active while the overlay is showing, because show() registers it and hide()
        // unregisters it. It rewrites the header from the stored base and asks the manager to
        // update every slot.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == "com.garbevel.ESP32_BASE_CHANGED") {
                refreshHeaderStrip()
                chargingManager.updateAllSlots()
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    // INIT
    // ═════════════════════════════════════════════════════════════

    init {
        // Order matters: the layout must exist before setupListeners() looks up its buttons, and
        // onSlotsUpdated is set before loadSlots so any update raised while loading already
        // reaches refreshSlotsList.
        inflateLayout()
        setupListeners()
        chargingManager.onSlotsUpdated = { refreshSlotsList() }
        // Each conflict reported here opens its own dialog window, whether or not the main overlay
        // is currently showing.
        chargingManager.loadSlots { slotId, oldIp, channelIdx ->
            showMigrationConflictDialog(slotId, oldIp, channelIdx)
        }
    }

    private fun inflateLayout() {
        // Inflated with a null parent because the view is attached directly to the WindowManager,
        // which gets its LayoutParams in show().
        overlayView = LayoutInflater.from(context).inflate(R.layout.overlay_smart_charging, null)
        slotsContainer = overlayView.findViewById(R.id.slotsContainer)
        tvEsp32Url = overlayView.findViewById(R.id.tvEsp32Url)
    }

    private fun setupListeners() {
        overlayView.findViewById<Button>(R.id.btnCloseSmartCharging).setOnClickListener { hide() }
        overlayView.findViewById<Button>(R.id.btnDetectChannels).setOnClickListener {
            showToast("Detecting channels from ESP32…")
            // The callback only reports success with a toast; any new rows appear through
            // onSlotsUpdated, not through this callback.
            chargingManager.discoverChannels { ok -> showToast(if (ok) "Channels detected" else "Failed — ESP32 unreachable") }
        }
        overlayView.findViewById<Button>(R.id.btnEditEsp32Ip).setOnClickListener {
            try {
                // setPackage limits delivery to receivers in this app. If sending throws, the user
                // is told to use the timer bubble instead.
                context.sendBroadcast(Intent("com.garbevel.OPEN_ESP32_IP_DIALOG").setPackage(context.packageName))
            } catch (e: Exception) {
                showToast("Open the timer settings bubble to edit the ESP32 IP")
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═════════════════════════════════════════════════════════════

    fun show() {
        if (isShowing) return

        // Full-screen in both directions. No FLAG_NOT_FOCUSABLE is set, so the window can take
        // focus and the row EditTexts can receive keyboard input. TYPE_APPLICATION_OVERLAY
        // requires the draw-over-other-apps permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so focused fields stay
            // visible.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            gravity = android.view.Gravity.CENTER
        }

        windowManager.addView(overlayView, params)
        isShowing = true

        // Refresh when the global ESP32 IP is edited.
        androidx.core.content.ContextCompat.registerReceiver(context, baseChangedReceiver,
            android.content.IntentFilter("com.garbevel.ESP32_BASE_CHANGED"),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)

        // Make sure BatterySenderService is running.
        try {
            // startService can throw, for example when background starts are not allowed; that
            // failure is swallowed so the overlay still opens.
            context.startService(Intent(context, BatterySenderService::class.java))
        } catch (_: Exception) {}

        // The header is refreshed on every show because the base may have changed while the
        // receiver was unregistered.
        refreshHeaderStrip()
        chargingManager.startPolling()
        // Renders from the slots already held, without waiting for the first poll result.
        refreshSlotsList()
    }

    fun hide() {
        if (!isShowing) return
        chargingManager.stopPolling()
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped to
        // keep hide() from failing partway.
        try { context.unregisterReceiver(baseChangedReceiver) } catch (_: Exception) {}
        windowManager.removeView(overlayView)
        isShowing = false
    }

    // ═════════════════════════════════════════════════════════════
    // REFRESH / RENDER
    // ═════════════════════════════════════════════════════════════

    private fun refreshHeaderStrip() { tvEsp32Url.text = "ESP32: ${AppState.getEsp32Base(context)}" }

    /**
     * Every row is rebuilt from scratch on each call, so unsaved text in a row is replaced by the
     * slot's stored values. The name field pauses polling while focused so a poll does not wipe
     * the edit.
     */
    private fun refreshSlotsList() {
        slotsContainer.removeAllViews()
        val slots = chargingManager.getSlots()

        // With no slots, a single centered hint replaces the rows.
        if (slots.isEmpty()) {
            slotsContainer.addView(TextView(context).apply {
                text = "No channels detected yet.\nTap 'Detect' to auto-discover from the ESP32."
                textSize = 15f; setTextColor(0xFF888888.toInt())
                gravity = android.view.Gravity.CENTER
                setPadding(40, 80, 40, 80)
            })
        } else {
            slots.forEachIndexed { i, s -> slotsContainer.addView(createSlotView(i, s)) }
        }
    }

    /**
     * Binds one row. The listeners capture the slot object rather than a position, because the
     * list can change between rendering and a tap.
     */
    private fun createSlotView(index: Int, slot: ChargingSlot): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_charging_slot, slotsContainer, false)

        val etSlotId:     EditText    = view.findViewById(R.id.etSlotId)
        val tvChannelBadge: TextView  = view.findViewById(R.id.tvChannelBadge)
        val tvStatusPill: TextView    = view.findViewById(R.id.tvStatusPill)
        val tvBattery:    TextView    = view.findViewById(R.id.tvBattery)
        val progressBatt: ProgressBar = view.findViewById(R.id.progressBattery)
        val etMin:        EditText    = view.findViewById(R.id.etMinThreshold)
        val etMax:        EditText    = view.findViewById(R.id.etMaxThreshold)
        val btnApply:     Button      = view.findViewById(R.id.btnSetThresholds)
        val btnOn:        Button      = view.findViewById(R.id.btnForceOn)
        val btnOff:       Button      = view.findViewById(R.id.btnForceOff)
        val btnRemove:    Button      = view.findViewById(R.id.btnRemoveSlot)

        etSlotId.setText(slot.slotId)
        tvChannelBadge.text = "ch${slot.channelIndex}"
        etMin.setText(slot.minThreshold.toString())
        etMax.setText(slot.maxThreshold.toString())

        // Status pill
        tvStatusPill.text = slot.statusText
        // Being offline takes priority over charging: a slot that is offline but flagged as
        // charging still shows red.
        tvStatusPill.setTextColor(
            if (!slot.isOnline) 0xFFFF4444.toInt()
            else if (slot.isCharging) 0xFF00C851.toInt()
            else 0xFF888888.toInt()
        )

        // Battery
        if (slot.battery >= 0) {
            tvBattery.text = "${slot.battery}%"; tvBattery.setTextColor(slot.batteryColor)
            progressBatt.progress = slot.battery
        } else {
            // A negative battery value means unknown, shown as "--" with an empty bar.
            tvBattery.text = "--"
            progressBatt.progress = 0
        }

        // Name EditText: editable label; polling pauses while it has focus
        etSlotId.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) chargingManager.stopPolling()
            else {
                // On focus loss the trimmed text is compared with the stored id. Empty or
                // unchanged names are ignored, and polling restarts in every case.
                val newId = etSlotId.text.toString().trim()
                if (newId.isNotEmpty() && newId != slot.slotId) {
                    slot.slotId = newId
                    // The index is looked up again because the slot may have been removed while
                    // the field had focus; -1 skips both updates.
                    val i = indexOfSlot(slot)
                    if (i >= 0) {
                        chargingManager.updateSlot(i, slot)
                        // Send only the new name; the other config values keep their defaults
                        chargingManager.updateSlotConfig(i, newId)
                    }
                }
                chargingManager.startPolling()
            }
        }

        // Apply thresholds
        btnApply.setOnClickListener {
            // Text that does not parse falls back to the stored value. For example, min "abc" and
            // max "90" with a stored min of 20 give 20..90.
            val minV = etMin.text.toString().toIntOrNull() ?: slot.minThreshold
            val maxV = etMax.text.toString().toIntOrNull() ?: slot.maxThreshold
            // Equal values are rejected too, so 50/50 shows the toast and nothing is saved.
            if (minV >= maxV) { showToast("Min must be less than Max"); return@setOnClickListener }
            slot.minThreshold = minV
            slot.maxThreshold = maxV
            val i = indexOfSlot(slot)
            // The new values are kept locally first. They are sent to the ESP32 only when the slot
            // is online and still present in the list.
            if (i >= 0) chargingManager.updateSlot(i, slot)
            if (slot.isOnline && i >= 0) {
                chargingManager.setThresholds(i, minV, maxV) { ok -> showToast(if (ok) "Thresholds saved" else "Failed — ESP32 unreachable") }
            } else {
                showToast("Saved locally (ESP32 offline)")
            }
        }

        // Force ON / OFF
        btnOn.setOnClickListener {
            val i = indexOfSlot(slot); if (i >= 0) chargingManager.forceRelayOn(i) { ok -> showToast(if (ok) "Relay forced ON" else "Failed — ESP32 unreachable") }
        }
        btnOff.setOnClickListener {
            val i = indexOfSlot(slot); if (i >= 0) chargingManager.forceRelayOff(i) { ok -> showToast(if (ok) "Relay forced OFF" else "Failed — ESP32 unreachable") }
        }

        // Remove slot
        btnRemove.setOnClickListener {
            showConfirmDialog("Remove Channel", "Remove '${slot.slotId}'?") {
                val i = indexOfSlot(slot)
                if (i >= 0) { chargingManager.removeSlot(i); refreshSlotsList(); showToast("Removed") }
            }
        }

        return view
    }

    /**
     * Uses identity (===) rather than equals: a slot that was removed or replaced by a new object
     * returns -1, and the caller drops the action instead of hitting a look-alike.
     */
    private fun indexOfSlot(slot: ChargingSlot): Int {
        val slots = chargingManager.getSlots()
        return slots.indexOfFirst { it === slot }
    }

    // ═════════════════════════════════════════════════════════════
    // MODALS
    // ═════════════════════════════════════════════════════════════

    private fun showMigrationConflictDialog(slotId: String, oldIp: String, channelIdx: Int) {
        // Dialogs are built in code rather than inflated. The width of 300 dp is converted to
        // pixels with the screen density, so a density of 2.75 gives 825 px.
        val d = LinearLayout(context); d.orientation = LinearLayout.VERTICAL
        d.setBackgroundColor(0xFF1C1C2A.toInt()); d.setPadding(48, 40, 48, 32)
        d.addView(TextView(context).apply { text = "⚠ Slot Migration"; textSize = 16f; setTextColor(0xFFFFBB33.toInt()); typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, 16) })
        d.addView(TextView(context).apply { text = "Slot '$slotId' (old IP: $oldIp) mapped to channel $channelIdx on the unified ESP32."; textSize = 13f; setTextColor(0xFFCCCCCC.toInt()); setPadding(0, 0, 0, 24) })
        d.addView(Button(context).apply { text = "OK"; textSize = 13f; setTextColor(0xFF000000.toInt()); layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); setBackgroundColor(0xFF00BFFF.toInt()) })
        // last added view corresponds to OK; handled below
        val params = WindowManager.LayoutParams(
            (300 * context.resources.displayMetrics.density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT
        ).apply { gravity = android.view.Gravity.CENTER }
        // A separate window that stays until OK is pressed; several conflicts stack as separate
        // windows. The OK button is found as the last child, so adding views after it would wire
        // the wrong view.
        windowManager.addView(d, params)
        (d.getChildAt(d.childCount - 1) as Button).setOnClickListener { windowManager.removeView(d) }
    }

    /**
     * Builds a No/Yes dialog as its own overlay window; the Yes path closes the dialog before
     * running onConfirm.
     */
    private fun showConfirmDialog(title: String, msg: String, onConfirm: () -> Unit) {
        val d = LinearLayout(context); d.orientation = LinearLayout.VERTICAL
        d.setBackgroundColor(0xFF1C1C2A.toInt()); d.setPadding(48, 40, 48, 32)
        d.addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(0xFFFF4444.toInt()); typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, 16) })
        d.addView(TextView(context).apply { text = msg; textSize = 14f; setTextColor(0xFFCCCCCC.toInt()); setPadding(0, 0, 0, 24) })
        val row = LinearLayout(context); row.orientation = LinearLayout.HORIZONTAL
        row.addView(Button(context).apply { text = "No"; textSize = 13f; setTextColor(0xFFCCCCCC.toInt())
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 8 }
            setBackgroundColor(0xFF333344.toInt()) })
        row.addView(Button(context).apply { text = "Yes"; textSize = 13f; setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            setBackgroundColor(0xFFCC2222.toInt()) })
        d.addView(row)
        val params = WindowManager.LayoutParams(
            (280 * context.resources.displayMetrics.density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = android.view.Gravity.CENTER }
        // The buttons are found by position (0 is No, 1 is Yes), so reordering the addView calls
        // above would swap their actions.
        windowManager.addView(d, params)
        (row.getChildAt(0) as Button).setOnClickListener { windowManager.removeView(d) }
        (row.getChildAt(1) as Button).setOnClickListener { windowManager.removeView(d); onConfirm() }
    }

    // ═════════════════════════════════════════════════════════════
    // UTILS
    // ═════════════════════════════════════════════════════════════

    internal fun showToast(msg: String) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Hides first, which stops polling and unregisters the receiver, before the manager's own
     * destroy runs.
     */
    fun destroy() { if (isShowing) hide(); chargingManager.destroy() }
}
