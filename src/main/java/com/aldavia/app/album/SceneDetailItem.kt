/*
 * Renders one row of a lazy list of scene words so that the rows together look like one card. Each
 * row picks its corner rounding from its position, draws a dashed divider above itself unless it
 * is first, and passes a remembered open callback to WordRow.
 */
package com.aldavia.app.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.aldavia.app.archive.DashedDivider
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneSummary

private class SceneDetailItem(
    private val items: List<SceneSummary.Word>,
    private val summary: SceneSummary,
    private val onOpen: (SceneSummary.Word) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val item = items[index]
        // Example with three words: index 0 rounds its top corners, index 2 rounds its bottom
        // ones, and index 1 stays square. A single word rounds all four corners.
        val last = index == summary.words.lastIndex
        // Only the first and last rows round their outer corners, so the list reads as one card.
        val shape = RoundedCornerShape(
            topStart = if (index == 0) TpMeasure.cardSmall else TpMeasure.zero,
            topEnd = if (index == 0) TpMeasure.cardSmall else TpMeasure.zero,
            bottomEnd = if (last) TpMeasure.cardSmall else TpMeasure.zero,
            bottomStart = if (last) TpMeasure.cardSmall else TpMeasure.zero,
        )
        // Keyed on onOpen and item, so WordRow gets the same lambda across recompositions until
        // one of them changes.
        val open = remember(onOpen, item) { { onOpen(item); Unit } }

        Column(Modifier.fillMaxWidth().background(Tp.card, shape).padding(horizontal = TpSpace.regular)) {
            // This puts dividers only between rows.
            if (index > 0) DashedDivider()
            WordRow(
                word = item,
                onOpen = open,
            )
        }
    }
}
