package com.garbevel

class LauncherActivityLoadAppsInlinedSortedByClosure : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo): Int =
        a.label.lowercase().compareTo(b.label.lowercase())
}
