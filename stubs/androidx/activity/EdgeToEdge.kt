// Stands in for androidx.activity's enableEdgeToEdge and SystemBarStyle (Jetpack, Android-only): the window draws behind the system bars with the given scrims and icon colours.
package androidx.activity

import android.content.res.Configuration
import android.view.WindowInsetsController

/** A bar's scrim by day and by night; [darkContent] is true when the icons must be dark (a light bar). */
class SystemBarStyle private constructor(
    internal val lightScrim: Int,
    internal val darkScrim: Int,
    internal val darkContent: (night: Boolean) -> Boolean,
) {
    internal fun scrim(night: Boolean) = if (night) darkScrim else lightScrim

    companion object {
        /** Light icons on [scrim], day and night. */
        fun dark(scrim: Int) = SystemBarStyle(scrim, scrim) { false }

        /** Dark icons on [scrim] by day; by night light icons on [darkScrim]. */
        fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim) { night -> !night }
    }
}

// Views are touched on the main thread: under the desktop test API, composition runs on the AWT thread.
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) = runOnUiThread {
    val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    @Suppress("DEPRECATION")
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION")
    window.statusBarColor = statusBarStyle.scrim(night)
    @Suppress("DEPRECATION")
    window.navigationBarColor = navigationBarStyle.scrim(night)
    val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    val lightNav = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    // The decor view (made on first use) holds the insets controller.
    window.decorView.windowInsetsController?.setSystemBarsAppearance(
        (if (statusBarStyle.darkContent(night)) light else 0) or (if (navigationBarStyle.darkContent(night)) lightNav else 0),
        light or lightNav,
    )
}
