/*
 * Renders one word row for a lazy list index, wiring a tap to push that word's archive route and a
 * speak action that runs on a coroutine.
 */
package com.aldavia.app.words

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.RootTab
import com.aldavia.domain.WordInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WordItemContent(
    private val items: List<WordInfo>,
    private val tab: RootTab,
    private val nav: ArchiveNav,
    private val scope: CoroutineScope,
    private val services: AppServices,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int): Unit {
        val info = items[index]
        // Remembered on nav, tab and info, so recomposition reuses the same lambda unless one of
        // them changes.
        val click: () -> Unit = remember(nav, tab, info) { { nav.push(tab, ArchiveRoute.Word(info.key)) } }
        // Each invocation launches its own coroutine in scope, so the row never waits for speech
        // to finish.
        val speakSource: (Any) -> Unit = remember(scope, services, info) {
            { source: Any -> scope.launch { services.speakWord(info.title, source) } }
        }
        WordRow(info, click, speakSource)
    }
}
