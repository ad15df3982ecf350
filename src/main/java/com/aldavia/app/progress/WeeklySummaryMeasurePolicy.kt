package com.aldavia.app.progress

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Measures the poster at a fixed pixel width but reports zero size, so it is drawn for capture without taking up space.
internal object WeeklySummaryMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // At the export density of 3, 1170 px is 390 dp wide, whatever the screen width.
        val placeable = measurables.single().measure(Constraints.fixedWidth(1170))
        return layout(0, 0) {
            placeable.place(0, 0)
        }
    }
}
