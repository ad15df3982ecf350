/*
 * Picks an anchor point for each item box and then places labels near those anchors so they avoid
 * each other. place handles labels in list order. It tries a fixed ring of offsets around each
 * anchor, keeps every candidate inside the bounds, and adds the chosen rectangle to a growing list
 * that later labels are checked against.
 */
package com.aldavia.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.aldavia.domain.Box

/** 物品框面积超过 25% 时，锚点放在框顶部下方 6% 处，否则取框中心。 */
object PinLayout {
    const val CONTAINER_AREA = 0.25

    fun anchor(box: Box, mapper: BoxMapper): Offset {
        val r = mapper.rect(box)
        // Width × height divided by 1,000,000 is compared with 0.25; for example, 600 × 500 gives
        // 0.30, so the anchor moves near the top.
        if ((box.x2 - box.x1).toDouble() * (box.y2 - box.y1) / 1_000_000.0 > CONTAINER_AREA) {
            return Offset(r.center.x, r.top + (r.bottom - r.top) * 0.06f)
        }
        return r.center
    }

    /** 依次摆放标签：优先取与已放标签不重叠的位置，否则取重叠面积最小的位置。 */
    fun place(
        sizes: List<Size>,
        anchors: List<Offset>,
        bounds: Rect,
        gap: Float = 4f,
    ): List<Offset> {
        // Labels that come earlier in the list claim their spots first; later labels only work
        // around them.
        val placed = mutableListOf<Rect>()
        // zip stops at the shorter list, so extra sizes or anchors are dropped.
        return sizes.zip(anchors).map { (size, anchor) ->
            var best: Rect? = null
            var bestOverlap = Float.MAX_VALUE
            for (offset in candidateOffsets(size, gap)) {
                // Clamping can move several offsets onto the same spot near an edge.
                val candidate = clamped(
                    Rect(
                        Offset(anchor.x + offset.x - size.width / 2f, anchor.y + offset.y - size.height / 2f),
                        size,
                    ),
                    bounds,
                )
                // Cost is the total area shared with placed labels, after the candidate is grown
                // by half the gap on each side.
                val cost = placed.sumOf { placedRect ->
                    val intersection = candidate.inflate(gap / 2f).intersect(placedRect)
                    // intersect on disjoint rectangles can give a negative width and height whose
                    // product is positive, so only overlapping pairs add area.
                    if (candidate.inflate(gap / 2f).overlaps(placedRect)) {
                        ((intersection.right - intersection.left) * (intersection.bottom - intersection.top)).toDouble()
                    } else 0.0
                }.toFloat()
                // The first candidate with zero overlap wins, so nearer offsets are preferred.
                if (cost == 0f) {
                    best = candidate
                    break
                }
                // Strict less-than keeps the earlier candidate when costs tie.
                if (cost < bestOverlap) {
                    bestOverlap = cost
                    best = candidate
                }
            }
            val selected = checkNotNull(best)
            placed += selected
            selected.center
        }
    }

    /** 候选偏移：原点，再加三圈各八个方向的偏移。 */
    internal fun candidateOffsets(size: Size, gap: Float): List<Offset> {
        // With width 100 and gap 4, the horizontal rings sit 64, 128 and 192 away.
        val step = size.width * 0.6f + gap
        val side = size.height + gap
        return buildList {
            add(Offset.Zero)
            // This yields 1 + 3 × 8 = 25 offsets.
            for (ring in 1..3) {
                val x = ring * step
                val y = ring * side
                add(Offset(0f, -y))
                add(Offset(0f, y))
                add(Offset(-x, 0f))
                add(Offset(x, 0f))
                add(Offset(-x, -y))
                add(Offset(x, -y))
                add(Offset(-x, y))
                add(Offset(x, y))
            }
        }
    }

    /** 把矩形平移到边界内，尺寸不变。 */
    internal fun clamped(rect: Rect, bounds: Rect): Rect {
        // With bounds 0..100, width 30 and left 90, left becomes 70; if the rectangle is wider
        // than the bounds, the upper limit wins.
        val x = rect.left.coerceAtLeast(bounds.left).coerceAtMost(bounds.right - (rect.right - rect.left))
        val y = rect.top.coerceAtLeast(bounds.top).coerceAtMost(bounds.bottom - (rect.bottom - rect.top))
        return Rect(Offset(x, y), rect.size)
    }
}
