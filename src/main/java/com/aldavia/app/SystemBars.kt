package com.aldavia.app

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/**
 * Edge-to-edge system bars with transparent scrims. The bar style is chosen
 * explicitly from [darkPage] instead of `SystemBarStyle.auto`: a dark page
 * gets `SystemBarStyle.dark`, otherwise `SystemBarStyle.light`, for both the
 * status and the navigation bar.
 */
fun ComponentActivity.enableAldaViaEdgeToEdge(darkPage: Boolean = false) {
    val scrim = android.graphics.Color.TRANSPARENT
    val style = if (darkPage) {
        // Both branches pass a transparent scrim. Light's dark scrim is transparent too, so
        // neither mode draws a scrim.
        SystemBarStyle.dark(scrim)
    } else {
        SystemBarStyle.light(scrim, scrim)
    }
    // Status and navigation bars always share one style.
    enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
}
