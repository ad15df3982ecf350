// Stands in for androidx.navigation3.ui.NavDisplay (Jetpack Navigation 3; not served for the desktop with its runtime): shows the top of a back stack, animates pushes and pops, and pops on back.
package androidx.navigation3.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.navigation3.runtime.NavEntry

@Composable
fun <T : Any> NavDisplay(
    backStack: List<T>,
    onBack: () -> Unit,
    transitionSpec: AnimatedContentTransitionScope<Any>.() -> ContentTransform,
    popTransitionSpec: AnimatedContentTransitionScope<Any>.() -> ContentTransform,
    @Suppress("UNUSED_PARAMETER") predictivePopTransitionSpec: AnimatedContentTransitionScope<Any>.(Int) -> ContentTransform,
    entryProvider: (T) -> NavEntry<T>,
) {
    val entries = backStack.map(entryProvider)
    // Read only inside the animated content: the entries as of the latest composition.
    val latest = rememberUpdatedState(entries)
    // The entry last shown under each key, so a popped screen can still animate out.
    val lastShown = remember { mutableMapOf<Any, NavEntry<T>>() }
    val states = rememberSaveableStateHolder()
    BackHandler(enabled = backStack.size > 1, onBack = onBack)
    AnimatedContent(
        targetState = entries.last().contentKey,
        transitionSpec = {
            if (entries.none { it.contentKey == initialState }) popTransitionSpec() else transitionSpec()
        },
    ) { key ->
        val entry = latest.value.firstOrNull { it.contentKey == key }?.also { lastShown[key] = it } ?: lastShown[key]
        DisposableEffect(key) {
            onDispose {
                lastShown.remove(key)
                if (latest.value.none { it.contentKey == key }) states.removeState(key)
            }
        }
        states.SaveableStateProvider(key) { entry?.Content() }
    }
}
