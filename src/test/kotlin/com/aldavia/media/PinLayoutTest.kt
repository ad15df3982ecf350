/*
 * Tests BoxMapper, which maps sticker boxes on a 0–1000 grid into view coordinates. Also tests
 * PinLayout, which picks an anchor for each box and places pin centres so pins stay in bounds
 * without overlapping.
 */
package com.aldavia.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.aldavia.domain.Box
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sticker boxes onto a photo view, anchors and overlap-free pin placement. */
class PinLayoutTest {
    @Test fun fillCropsTheImageCentreAndZoomMakesTheBoxCoverTheCanvas() {
        // A 2:1 photo in a square view loses a quarter of its width on each side.
        val mapper = BoxMapper(Size(2000f, 1000f), Size(1000f, 1000f), BoxMapper.Mode.FILL)
        // FILL scales by max(1000/2000, 1000/1000) = 1 and centres the photo, shifting it left by
        // 500. Grid x 250 is photo x 500, which maps to view x 0, and 750 maps to 1000.
        assertEquals(Rect(0f, 0f, 1000f, 1000f), mapper.rect(Box(250, 0, 750, 1000)))
        val zoom = BoxMapper.zoomRect(Box(500, 500, 750, 750), Size(1000f, 1000f), Size(100f, 100f))
        // The box is 250 px of the 1000 px image, so covering 100 px needs a scale of 0.4. The
        // image is drawn 400 wide and shifted by 500 × 0.4 = 200.
        assertEquals(Rect(-200f, -200f, 200f, 200f), zoom)
    }

    @Test fun largeBoxesAnchorNearTheirTopAndSmallOnesAtTheCentre() {
        val mapper = BoxMapper(Size(1000f, 1000f), Size(1000f, 1000f), BoxMapper.Mode.FILL)
        // For this large box, x is its centre at 400, but y is 30 below its top at 100 rather than
        // its centre at 350.
        assertEquals(Offset(400f, 130f), PinLayout.anchor(Box(100, 100, 700, 600), mapper))
        // A small box anchors at its centre, 150.
        assertEquals(Offset(150f, 150f), PinLayout.anchor(Box(100, 100, 200, 200), mapper))
    }

    @Test fun pinsOnOneAnchorDoNotOverlapAndStayInBounds() {
        val bounds = Rect(0f, 0f, 300f, 300f)
        val size = Size(80f, 30f)
        // Three equal pins share one anchor near the corner, so they must be spread apart within
        // the 300 by 300 bounds.
        val centres = PinLayout.place(List(3) { size }, List(3) { Offset(10f, 10f) }, bounds)
        // place returns centres, so each rect is rebuilt by subtracting half of the 80 by 30 size.
        val rects = centres.map { Rect(it - Offset(40f, 15f), size) }
        rects.forEach { r -> assertTrue(r.left >= 0f && r.top >= 0f && r.right <= 300f && r.bottom <= 300f) }
        for (i in rects.indices) for (j in i + 1 until rects.size) assertFalse(rects[i].overlaps(rects[j]))
    }
}
