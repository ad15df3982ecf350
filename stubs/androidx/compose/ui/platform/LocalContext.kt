// Stands in for Android Compose's androidx.compose.ui.platform.LocalContext (Android-only): the Context of the activity whose content is composed.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
