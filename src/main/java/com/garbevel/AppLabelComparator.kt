package com.garbevel

class AppLabelComparator : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo): Int =
        a.label.lowercase().compareTo(b.label.lowercase())
}
