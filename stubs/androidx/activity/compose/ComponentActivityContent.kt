// Stands in for androidx.activity.compose's setContent and LocalActivity (Jetpack, Android-only): the activity keeps the content for its host, which provides the activity to it.
package androidx.activity.compose

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

val LocalActivity = compositionLocalOf<Activity?> { null }

/** Keeps [content] as this activity's UI; the host composes it through [ComponentActivity.hostContent]. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content.value = content
}
