// Stands in for androidx.activity.compose.BackHandler (Jetpack, Android-only): while composed and enabled, the activity's back press calls onBack.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack() } }
    SideEffect { callback.enabled = enabled }
    // With no ComponentActivity nothing registers; the library throws when no dispatcher owner is
    // provided.
    val activity = LocalActivity.current as? ComponentActivity
    DisposableEffect(activity) {
        activity?.backCallbacks?.add(callback)
        onDispose { activity?.backCallbacks?.remove(callback) }
    }
}
