// Stands in for Android Compose's androidx.compose.ui.platform.LocalLifecycleOwner (Android-only): the same local as androidx.lifecycle.compose.LocalLifecycleOwner.
package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.lifecycle.LifecycleOwner

val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
