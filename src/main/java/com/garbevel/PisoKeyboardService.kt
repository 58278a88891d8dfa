/*
 * An Android soft keyboard whose every key is built in code. onCreateInputView creates one
 * vertical root and stores it in rootView. After that, each change to layer, shift or capsLock
 * sets the field and then calls rebuildKeyboard, which clears the root and adds the rows again.
 * Each key's label and click lambda read that state at build time, so a state change shows only
 * after a rebuild. Keys write text through currentInputConnection, and Enter either sends the
 * field's editor action or inserts a newline.
 */
package com.garbevel

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout

class PisoKeyboardService : InputMethodService() {

    // ── State ────────────────────────────────────────────────────────────────
    private enum class Layer { ALPHA, NUMBERS, SYMBOLS }

    /**
     * Chooses which three rows sit above the shared bottom row.
     */
    private var layer       = Layer.ALPHA
    /**
     * Shift has three states: off (both false), one-shot (shift only), and caps (both true).
     */
    private var shift       = false   // one-shot shift
    private var capsLock    = false   // caps-lock / second shift press
    /**
     * When true, the bottom row shows a blank spacer instead of the ABC/123 toggle, so the user
     * cannot leave the numbers and symbols layers.
     */
    private var isNumericOnly = false

    /**
     * Stays null until onCreateInputView runs, so rebuildKeyboard does nothing before the view
     * exists.
     */
    private var rootView: LinearLayout? = null

    // ── Colours ───────────────────────────────────────────────────────────────
    private val bgColor         = Color.parseColor("#1C1C2A")
    private val keyColor        = Color.parseColor("#2E2E42")
    /**
     * Keys flash this colour on a tap and return to their own colour after 80 ms.
     */
    private val keyPressedClr   = Color.parseColor("#00E5FF")
    private val keyFunctionClr  = Color.parseColor("#404057")
    private val keyAccentClr    = Color.parseColor("#007A8C")
    private val textColor       = Color.WHITE
    private val textAccentClr   = Color.parseColor("#00E5FF")

    // ── Key layouts ───────────────────────────────────────────────────────────
    private val alphaRow1 = listOf("q","w","e","r","t","y","u","i","o","p")
    private val alphaRow2 = listOf("a","s","d","f","g","h","j","k","l")
    private val alphaRow3 = listOf("z","x","c","v","b","n","m")

    private val numRow1   = listOf("1","2","3","4","5","6","7","8","9","0")
    private val numRow2   = listOf("-","/",":",";","(",")","$","&","@","\"")
    /**
     * The number and symbol third rows hold the same five characters; only the layer-switch key on
     * their left differs.
     */
    private val numRow3   = listOf(".",",","?","!","'")

    private val symRow1   = listOf("[","]","{","}","#","%","^","*","+","=")
    private val symRow2   = listOf("_","\\","|","~","<",">","€","£","¥","•")
    private val symRow3   = listOf(".",",","?","!","'")

    // ── Entry point ───────────────────────────────────────────────────────────
    override fun onCreateInputView(): View = buildKeyboardView()

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // With no EditorInfo, the layer and shift state from the previous field are kept and no
        // rebuild happens.
        if (info == null) return
        // Masking keeps only the class bits, so variation and flag bits such as signed or decimal
        // do not affect the comparison.
        val inputType = info.inputType and InputType.TYPE_MASK_CLASS
        isNumericOnly = inputType == InputType.TYPE_CLASS_NUMBER ||
                        inputType == InputType.TYPE_CLASS_PHONE  ||
                        inputType == InputType.TYPE_CLASS_DATETIME

        layer = if (isNumericOnly) Layer.NUMBERS else Layer.ALPHA
        // Clears one-shot shift and caps lock so they do not carry over into a new field.
        shift = false; capsLock = false
        rebuildKeyboard()
    }

    // ── Root layout builder ───────────────────────────────────────────────────
    private fun buildKeyboardView(): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        rootView = root
        rebuildKeyboard()
        return root
    }

    private fun rebuildKeyboard() {
        val root = rootView ?: return
        root.removeAllViews()

        when (layer) {
            Layer.ALPHA   -> buildAlphaRows(root)
            Layer.NUMBERS -> buildNumberRows(root)
            Layer.SYMBOLS -> buildSymbolRows(root)
        }
        // The bottom row is added last in every layer.
        root.addView(buildBottomRow())
    }

    // ── Row builders ──────────────────────────────────────────────────────────
    private fun buildAlphaRows(root: LinearLayout) {
        // Row 1
        root.addView(buildCharRow(alphaRow1))
        // Row 2  — offset by ~0.5 key (centered)
        root.addView(buildCharRow(alphaRow2, offsetPct = 0.5f))
        // Row 3  — shift + backspace at edges
        root.addView(buildAlphaRow3())
    }

    private fun buildAlphaRow3(): LinearLayout {
        val row = makeRow()
        // Shift key
        val shiftLabel = if (capsLock) "⇪" else "⇧"
        // The shift key is highlighted while either one-shot shift or caps lock is on.
        val shiftBgColor = if (shift || capsLock) keyAccentClr else keyFunctionClr
        row.addView(makeKey(shiftLabel, shiftBgColor, textAccentClr, weight = 1.5f) {
            onShiftPressed()
        })

        alphaRow3.forEach { ch ->
            row.addView(charKey(ch))
        }

        // Backspace
        row.addView(functionKey("⌫", weight = 1.5f) { onBackspace() })
        return row
    }

    private fun buildNumberRows(root: LinearLayout) {
        root.addView(buildCharRow(numRow1))
        root.addView(buildCharRow(numRow2))
        root.addView(buildFuncCharRow(numRow3, "#+=", Layer.SYMBOLS))
    }

    private fun buildSymbolRows(root: LinearLayout) {
        root.addView(buildCharRow(symRow1))
        root.addView(buildCharRow(symRow2))
        root.addView(buildFuncCharRow(symRow3, "123", Layer.NUMBERS))
    }

    private fun buildCharRow(chars: List<String>, offsetPct: Float = 0f): LinearLayout {
        val row = makeRow()
        // Row 2 has half a key of spacing at each end: 0.5 + 9 + 0.5 = 10 weight, the same total
        // as the ten keys of row 1, so the keys line up in width.
        if (offsetPct > 0f) row.addView(spacer(offsetPct))
        chars.forEach { ch -> row.addView(charKey(ch)) }
        if (offsetPct > 0f) row.addView(spacer(offsetPct))
        return row
    }

    private fun buildFuncCharRow(
        chars: List<String>,
        leftLabel: String,
        switchTo: Layer
    ): LinearLayout {
        val row = makeRow()
        row.addView(functionKey(leftLabel, weight = 1.5f) {
            // Moving between numbers and symbols keeps the shift state; charKey ignores shift
            // outside the ALPHA layer.
            layer = switchTo; rebuildKeyboard()
        })
        chars.forEach { ch -> row.addView(charKey(ch)) }
        row.addView(functionKey("⌫", weight = 1.5f) { onBackspace() })
        return row
    }

    private fun buildBottomRow(): LinearLayout {
        val row = makeRow()

        val switchLabel = if (layer == Layer.ALPHA) "123" else "ABC"
        if (!isNumericOnly) {
            row.addView(functionKey(switchLabel, weight = 1.5f) {
                // From NUMBERS or SYMBOLS this always returns to ALPHA. One-shot shift is cleared,
                // but caps lock is kept.
                layer = if (layer == Layer.ALPHA) Layer.NUMBERS else Layer.ALPHA
                shift = false
                rebuildKeyboard()
            })
        } else {
            // The spacer takes the toggle's 1.5 weight, so the other bottom keys keep their sizes.
            row.addView(spacer(1.5f))
        }

        row.addView(charKey(","))
        // Bottom weights are 1.5 + 1 + 5 + 1 + 1.5 = 10, which matches a ten-key character row.
        row.addView(spaceKey(weight = 5f))
        row.addView(charKey("."))
        row.addView(makeKey("⏎", keyAccentClr, Color.WHITE, weight = 1.5f) { onEnter() })
        return row
    }

    // ── Primitive view factories ──────────────────────────────────────────────
    private fun makeRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also { it.topMargin = dp(2); it.bottomMargin = dp(2) }
    }

    private fun spacer(weight: Float): View = View(this).apply {
        // Spacers use the same 56 dp height as keys, so a row keeps its height even where a spacer
        // stands.
        layoutParams = LinearLayout.LayoutParams(0, dp(56), weight)
    }

    private fun charKey(ch: String): Button {
        // Determine display character based on shift / capsLock
        val display = if (layer == Layer.ALPHA && (shift || capsLock)) ch.uppercase() else ch
        return makeKey(display, keyColor, textColor, weight = 1f) {
            commitChar(display)
            // One-shot shift ends after a single character and triggers a rebuild back to
            // lowercase. In caps mode shift is also true, so the capsLock check keeps caps on.
            if (shift && !capsLock) { shift = false; rebuildKeyboard() }
        }
    }

    private fun functionKey(label: String, weight: Float = 1f, onClick: () -> Unit) =
        makeKey(label, keyFunctionClr, textAccentClr, weight, onClick)

    /**
     * The space key has an empty label and is told apart only by its width of 5.
     */
    private fun spaceKey(weight: Float): Button =
        makeKey("", keyColor, textColor, weight) { commitChar(" ") }

    private fun makeKey(
        label: String,
        bg: Int,
        txt: Int,
        weight: Float,
        onClick: () -> Unit
    ): Button {
        val btn = Button(this).apply {
            text = label
            setTextColor(txt)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Without this the Button theme could show lowercase labels in capitals.
            isAllCaps = false
            gravity = Gravity.CENTER
            // Each key gets its own drawable, so the tap flash changes only that key's colour.
            val bg_ = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(8).toFloat()
                setColor(bg)
            }
            background = bg_
            layoutParams = LinearLayout.LayoutParams(0, dp(56), weight).also {
                it.marginStart = dp(2); it.marginEnd = dp(2)
            }
            setOnClickListener {
                // Any error from haptic feedback is ignored, so the key still types.
                try {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (e: Throwable) {
                }
                // Quick visual feedback
                (background as? GradientDrawable)?.setColor(keyPressedClr)
                // The colour reset is posted with a delay so the flash stays visible. onClick runs
                // right after and may rebuild the keyboard.
                postDelayed({
                    (background as? GradientDrawable)?.setColor(bg)
                }, 80)
                onClick()
            }
        }
        return btn
    }

    // ── Input commit helpers ──────────────────────────────────────────────────
    private fun commitChar(ch: String) {
        val ic = currentInputConnection ?: return
        ic.commitText(ch, 1)
    }

    private fun onBackspace() {
        val ic = currentInputConnection ?: return
        // Flag 0 asks for the selection as plain text. A null or empty result means there is
        // nothing selected.
        val selected = ic.getSelectedText(0)
        if (selected.isNullOrEmpty()) {
            // With no selection, removes one character before the cursor.
            ic.deleteSurroundingText(1, 0)
        } else {
            // Committing an empty string replaces the selected text, which deletes it.
            ic.commitText("", 1)
        }
    }

    private fun onEnter() {
        val ic = currentInputConnection ?: return
        // With no editor info the action is 0, and it falls through to inserting a newline. This
        // also happens for actions not listed, such as IME_ACTION_NONE.
        val action = currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: 0
        when (action) {
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_NEXT,
            EditorInfo.IME_ACTION_DONE -> ic.performEditorAction(action)
            else -> ic.commitText("\n", 1)
        }
    }

    private fun onShiftPressed() {
        // Each press moves the state in a cycle: off, then one-shot, then caps (both true), then
        // back to off.
        if (capsLock) { capsLock = false; shift = false }
        else if (shift) { capsLock = true; shift = true }
        else shift = true
        rebuildKeyboard()
    }

    // ── Utility ───────────────────────────────────────────────────────────────
    private fun dp(px: Int): Int =
        (px * resources.displayMetrics.density + 0.5f).toInt()
}
