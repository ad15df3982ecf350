/*
 * Renders one lazy-list row of square diary photos from a list of rows, with each photo weighted
 * equally and clickable to open that entry's photo route. Rows with fewer than two entries are
 * padded with empty weighted spacers so the cells keep the same width. appearedState is read
 * during composition to decide the first argument passed to scenePop.
 */
package com.aldavia.app.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.displayName

private class SceneRowContent(
    private val items: List<List<DiaryEntry>>,
    private val onOpen: (ArchiveRoute) -> Unit,
    private val appearedState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.SceneRow(index: Int) {
        // Reads the row by index, so callers must pass an index inside items.
        val entries = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = TpMeasure.tight),
            horizontalArrangement = Arrangement.spacedBy(TpMeasure.tight),
            verticalAlignment = Alignment.Top,
        ) {
            entries.forEachIndexed { column, entry ->
                key(entry.id) {
                    DiaryPhoto(
                        entry.id,
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .scenePop(appearedState.value || index >= 2, index * 3 + column)
                            .clip(RoundedCornerShape(TpSpace.compact))
                            .clickable(role = Role.Button) { onOpen(ArchiveRoute.Photo(entry.id)) }
                            .testTag("scenePhoto")
                            .semantics {
                                // Combines the entry's display name with its creation month and
                                // day for accessibility.
                                contentDescription = "${entry.displayName()} ${DayText.monthDay(entry.createdAt)}"
                            },
                    )
                }
            }
            // Fill the rest of a short row with empty weighted cells
            repeat(2 - entries.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
