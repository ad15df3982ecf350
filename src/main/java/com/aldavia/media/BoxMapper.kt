package com.aldavia.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.aldavia.domain.Box
import kotlin.math.max
import kotlin.math.min

/** Maps per-mille boxes on an [image] to pixels of a [view] that shows the image in [mode]. */
class BoxMapper(private val image: Size, private val view: Size, mode: Mode) {
    /** FILL crops the image to cover the view (centre crop); FIT shows all of it. */
    enum class Mode { FILL, FIT }

    private val scale = when (mode) {
        Mode.FILL -> max(view.width / image.width, view.height / image.height)
        Mode.FIT -> min(view.width / image.width, view.height / image.height)
    }
    private val origin = Offset((view.width - image.width * scale) / 2f, (view.height - image.height * scale) / 2f)

    fun rect(box: Box): Rect = Rect(
        origin.x + box.x1 / 1000f * image.width * scale,
        origin.y + box.y1 / 1000f * image.height * scale,
        origin.x + box.x2 / 1000f * image.width * scale,
        origin.y + box.y2 / 1000f * image.height * scale,
    )

    companion object {
        /** Where to draw the whole [image] so that [box] covers [canvas], centred. */
        fun zoomRect(box: Box, image: Size, canvas: Size): Rect {
            val width = max(box.x2 - box.x1, 1) / 1000f * image.width
            val height = max(box.y2 - box.y1, 1) / 1000f * image.height
            val scale = max(canvas.width / width, canvas.height / height)
            val centre = Offset((box.x1 + box.x2) / 2000f * image.width, (box.y1 + box.y2) / 2000f * image.height)
            val left = canvas.width / 2f - centre.x * scale
            val top = canvas.height / 2f - centre.y * scale
            return Rect(left, top, left + image.width * scale, top + image.height * scale)
        }
    }
}
