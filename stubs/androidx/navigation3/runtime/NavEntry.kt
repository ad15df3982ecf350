// Stands in for androidx.navigation3.runtime.NavEntry (Jetpack Navigation 3; its runtime is not served for the desktop): one back-stack key with its content.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable

class NavEntry<T : Any>(
    val key: T,
    val contentKey: Any = key.toString(),
    private val content: @Composable (T) -> Unit,
) {
    @Composable
    fun Content() = content(key)
}
