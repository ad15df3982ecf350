/*
 * Renders one row of the word grid. Each sighting in items[rowIndex] becomes an equally weighted
 * SeenCard. Every card shares the playing state, which both marks a card as playing and is updated
 * when speech starts, and a tap on a card opens its photo route.
 */
package com.aldavia.app.words

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.album.scenePop
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.WordInfo

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.WordSightingRow(
    rowIndex: Int,
    items: List<List<WordInfo.Sighting>>,
    columns: Int,
    services: AppServices,
    scope: CoroutineScope,
    onOpenOrBack: (ArchiveRoute) -> Unit,
    playing: MutableState<String?>,
    appeared: MutableState<Boolean>,
) {
    val rowItems = items[rowIndex]
    Row(
        Modifier.fillMaxWidth().padding(bottom = TpSpace.small),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
        verticalAlignment = Alignment.Top,
    ) {
        // Wrapping each card in key(seen.entryId) ties its composition state to that entry rather
        // than to its column.
        rowItems.forEachIndexed { column, seen ->
            key(seen.entryId) {
                // A card counts as playing only while the shared playing value equals its
                // seen.sticker.en.
                val isPlaying = playing.value == seen.sticker.en
                // The flat position is rowIndex * columns + column, so row 1, column 2 with 3
                // columns gives 5. From position 6 on, scenePop gets true; the first six get the
                // appeared value.
                SeenCard(
                    seen,
                    isPlaying,
                    Modifier.weight(1f).scenePop(
                        appeared.value || rowIndex * columns + column >= 6,
                        rowIndex * columns + column,
                    ),
                    onSpeak = {
                        services.telemetry?.event("word_play_tts")
                        scope.speak(services, playing, seen.sticker.en)
                    },
                    onOpen = { onOpenOrBack(ArchiveRoute.Photo(seen.entryId)) },
                )
            }
        }
        // Pad an incomplete last row so cards keep the same width
        repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}
