package com.garbevel

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * NumpadPinDialog — numeric PIN pad built in code (no layout file).
 *
 * [pinPadView] is the bare pad and needs no Activity, so TimerService can put it in an
 * overlay window. [show] wraps it in an AlertDialog; [showChangePin] chains three pads.
 */
object NumpadPinDialog {

    /** Longest entry the pad accepts (the master recovery PIN has 8 digits). */
    private const val MAX_PIN_LENGTH = 8
    /** Shortest PIN [showChangePin] accepts as a new PIN. */
    private const val MIN_NEW_PIN_LENGTH = 4

    private val bgColor       = Color.parseColor("#1C1C2A")
    private val keyColor      = Color.parseColor("#2E2E42")
    private val keyFuncColor  = Color.parseColor("#404057")
    private val keyOkColor    = Color.parseColor("#007A8C")
    private val accentColor   = Color.parseColor("#00E5FF")
    private val errorColor    = Color.parseColor("#FF4444")

    /**
     * The pad as a plain View. A PIN that [isValid] accepts runs [onSuccess]; any other
     * shows "❌ Wrong PIN", clears the entry and stays. Cancel runs [onCancel].
     */
    fun pinPadView(
        ctx: Context,
        title: String,
        message: String,
        isValid: (String) -> Boolean,
        onSuccess: () -> Unit,
        onCancel: () -> Unit
    ): View = buildPad(ctx, title, message,
        check = { pin -> if (isValid(pin)) null else "❌ Wrong PIN" },
        onAccepted = { onSuccess() },
        onCancel = onCancel)

    /** Shows the pad in a dialog, checked against [expectedPin]; the dialog closes on success or cancel. */
    fun show(
        ctx: Context,
        title: String,
        message: String,
        expectedPin: String,
        onSuccess: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        showPad(ctx, title, message,
            check = { pin -> if (pin == expectedPin) null else "❌ Wrong PIN" },
            onAccepted = { onSuccess() },
            onCancel = onCancel)
    }

    /**
     * Asks the current PIN, then the new PIN twice. A wrong current PIN stays on the first pad
     * with "❌ Wrong PIN"; a new PIN shorter than 4 digits is refused on its pad; a confirmation
     * that does not match is refused with a toast and the new PIN is asked again.
     * [onPinChanged] gets the new PIN only when both entries match.
     */
    fun showChangePin(activity: Activity, currentPin: String, onPinChanged: (String) -> Unit) {
        show(activity, "🔑 Change PIN", "Enter current PIN", currentPin,
            onSuccess = { askNewPin(activity, onPinChanged) })
    }

    private fun askNewPin(activity: Activity, onPinChanged: (String) -> Unit) {
        showPad(activity, "🔑 Change PIN", "Enter new PIN ($MIN_NEW_PIN_LENGTH+ digits)",
            check = { pin -> if (pin.length >= MIN_NEW_PIN_LENGTH) null else "❌ PIN must be $MIN_NEW_PIN_LENGTH+ digits" },
            onAccepted = { newPin ->
                showPad(activity, "🔑 Change PIN", "Enter new PIN again",
                    check = { null },
                    onAccepted = { confirm ->
                        if (confirm == newPin) onPinChanged(newPin)
                        else {
                            Toast.makeText(activity, "❌ PINs do not match", Toast.LENGTH_SHORT).show()
                            askNewPin(activity, onPinChanged)
                        }
                    },
                    onCancel = null)
            },
            onCancel = null)
    }

    /** Dialog around [buildPad]; it is dismissed before [onAccepted] or [onCancel] runs. */
    private fun showPad(
        ctx: Context,
        title: String,
        message: String,
        check: (String) -> String?,
        onAccepted: (String) -> Unit,
        onCancel: (() -> Unit)?
    ) {
        lateinit var dialog: AlertDialog
        val pad = buildPad(ctx, title, message, check,
            onAccepted = { pin -> dialog.dismiss(); onAccepted(pin) },
            onCancel = { dialog.dismiss(); onCancel?.invoke() })
        dialog = AlertDialog.Builder(ctx, R.style.GarbeVel_Dialog)
            .setView(pad)
            // Back counts as Cancel.
            .setOnCancelListener { onCancel?.invoke() }
            .create()
        dialog.show()
    }

    /**
     * The pad itself. [check] returns null to accept the entry, or the error to show; a refused
     * entry is cleared and the pad stays.
     */
    private fun buildPad(
        ctx: Context,
        title: String,
        message: String,
        check: (String) -> String?,
        onAccepted: (String) -> Unit,
        onCancel: () -> Unit
    ): View {
        val entry = StringBuilder()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        root.addView(TextView(ctx).apply {
            text = title
            setTextColor(accentColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
        })
        root.addView(TextView(ctx).apply {
            text = message
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        })
        val tvEntry = TextView(ctx).apply {
            text = ""
            hint = "— — — —"
            setHintTextColor(Color.parseColor("#666680"))
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        }
        root.addView(tvEntry)
        val tvError = TextView(ctx).apply {
            setTextColor(errorColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        root.addView(tvError)

        // The entry is shown masked, one dot per digit.
        fun refresh() { tvEntry.text = "●".repeat(entry.length) }

        fun row(vararg keys: Button) = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(ctx, 3); it.bottomMargin = dp(ctx, 3) }
            keys.forEach { addView(it) }
        }

        fun digit(d: String) = makeKey(ctx, d, keyColor, Color.WHITE) {
            if (entry.length < MAX_PIN_LENGTH) { entry.append(d); refresh() }
            tvError.visibility = View.GONE
        }

        val backspace = makeKey(ctx, "⌫", keyFuncColor, accentColor) {
            if (entry.isNotEmpty()) { entry.deleteCharAt(entry.length - 1); refresh() }
        }
        val ok = makeKey(ctx, "OK", keyOkColor, Color.WHITE) {
            val pin = entry.toString()
            val error = check(pin)
            if (error == null) {
                onAccepted(pin)
            } else {
                tvError.text = error
                tvError.visibility = View.VISIBLE
                entry.setLength(0); refresh()
            }
        }
        val cancel = makeKey(ctx, "Cancel", keyFuncColor, accentColor) { onCancel() }

        root.addView(row(digit("1"), digit("2"), digit("3")))
        root.addView(row(digit("4"), digit("5"), digit("6")))
        root.addView(row(digit("7"), digit("8"), digit("9")))
        root.addView(row(backspace, digit("0"), ok))
        root.addView(row(cancel))
        return root
    }

    private fun makeKey(ctx: Context, label: String, bg: Int, txt: Int, onClick: () -> Unit): Button =
        Button(ctx).apply {
            text = label
            setTextColor(txt)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            isAllCaps = false
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(ctx, 8).toFloat()
                setColor(bg)
            }
            layoutParams = LinearLayout.LayoutParams(0, dp(ctx, 56), 1f).also {
                it.marginStart = dp(ctx, 3); it.marginEnd = dp(ctx, 3)
            }
            setOnClickListener { onClick() }
        }

    private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
