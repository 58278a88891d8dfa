/*
 * Holds the label, package name and icon of one launchable app.
 */
package com.garbevel

import android.graphics.drawable.Drawable

data class AppInfo(val label: String, val packageName: String, val icon: Drawable)
