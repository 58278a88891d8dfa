/*
 * Sorts ResolveInfo entries by their loaded labels, lowercased first so case is ignored, e.g.
 * "camera" before "Clock".
 */
package com.garbevel

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

class ResolveInfoLabelComparator(
    private val pm: PackageManager,
) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        val la = a.loadLabel(pm).toString().lowercase()
        val lb = b.loadLabel(pm).toString().lowercase()
        return la.compareTo(lb)
    }
}
