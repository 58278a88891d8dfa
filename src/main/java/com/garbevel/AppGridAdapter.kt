/*
 * Binds a list of apps to grid cells, showing each app's icon and label, plus a lock badge when
 * its package is in the locked set. The icon, its parent view, the label text and the cell padding
 * are all sized from the icon size stored in AppState. Taps and long presses pass the bound
 * AppInfo to the caller's callbacks.
 */
package com.garbevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppGridAdapter(
    private val apps: List<AppInfo>,
    private val lockedPkgs: Set<String>,
    private val onClick: (AppInfo) -> Unit,
    private val onLongClick: (AppInfo) -> Unit
) : RecyclerView.Adapter<AppGridAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.appIcon)
        val label: TextView = v.findViewById(R.id.appLabel)
        val lockBadge: TextView = v.findViewById(R.id.lockBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val app = apps[pos]
        h.icon.setImageDrawable(app.icon)
        h.label.text = app.label
        h.lockBadge.visibility = if (lockedPkgs.contains(app.packageName)) View.VISIBLE else View.GONE

        // ── Apply user-configured icon size ──
        val ctx = h.itemView.context
        val density = ctx.resources.displayMetrics.density
        // The size is read from AppState on every bind, so a changed setting reaches each cell as
        // it rebinds.
        val iconSizeDp = AppState.getIconSizeDp(ctx)
        val iconSizePx = (iconSizeDp * density).toInt()

        // Resize the ImageView to the user's chosen size
        h.icon.layoutParams?.let { lp ->
            lp.width = iconSizePx
            lp.height = iconSizePx
            h.icon.layoutParams = lp
        }
        // Also resize the icon's parent view
        (h.icon.parent as? View)?.let { parentView ->
            parentView.layoutParams?.let { lp ->
                lp.width = iconSizePx
                lp.height = iconSizePx
                parentView.layoutParams = lp
            }
        }

        // Scale label text proportionally (smaller icons → smaller text)
        val labelSizeSp = (9f + (iconSizeDp - 48) * 0.08f).coerceIn(9f, 16f)
        h.label.textSize = labelSizeSp

        // Padding grows with the icon size
        val extraPad = (iconSizeDp / 6 * density).toInt()
        h.itemView.setPadding(extraPad, extraPad, extraPad, extraPad)

        // The listeners are set again on each bind so that a recycled holder reports the app now
        // at this position.
        h.itemView.setOnClickListener { onClick(app) }
        // Returning true consumes the long press, so no click follows it.
        h.itemView.setOnLongClickListener { onLongClick(app); true }
    }

    override fun getItemCount() = apps.size
}
