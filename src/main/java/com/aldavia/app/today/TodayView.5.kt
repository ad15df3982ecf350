package com.aldavia.app.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.aldavia.designsystem.R
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace
import java.time.YearMonth

// Tappable chevron for month navigation; the left chevron is rotated to point forward.
@Composable
private fun MonthArrow(
    label: String,
    forward: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled arrows are dimmed rather than removed, so the header keeps its layout, and
    // clickable ignores taps while disabled. The label goes on the box because the image itself
    // has no description.
    Box(
        modifier =
            Modifier
                .size(TpSpace.touch)
                .graphicsLayer { alpha = if (enabled) 1f else 0.3f }
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
        contentAlignment = if (forward) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // One drawable serves both directions. The forward arrow is turned 180 degrees instead of
        // using a second asset.
        Image(
            painter = painterResource(R.drawable.ic_chevron_left),
            contentDescription = null,
            modifier =
                Modifier
                    .size(TpSpace.regular)
                    .graphicsLayer { if (forward) rotationZ = 180f },
            colorFilter = ColorFilter.tint(Tp.ink),
        )
    }
}

/**
 * minusMonths rolls the year, so 2024-01 becomes 2023-12. There is no lower bound here.
 */
private fun monthGridPrevious(
    cursor: YearMonth,
    onCursorChange: (YearMonth) -> Unit,
) = onCursorChange(cursor.minusMonths(1))

/**
 * plusMonths rolls the year, so 2023-12 becomes 2024-01.
 */
private fun monthGridNext(
    cursor: YearMonth,
    onCursorChange: (YearMonth) -> Unit,
) = onCursorChange(cursor.plusMonths(1))
