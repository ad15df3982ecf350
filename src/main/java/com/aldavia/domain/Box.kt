package com.aldavia.domain

import kotlinx.serialization.Serializable

/** A sticker's region in per-mille of the image (0..1000 on each axis), on the wire as [x1, y1, x2, y2]. */
@Serializable(with = BoxSerializer::class)
data class Box(val x1: Int, val y1: Int, val x2: Int, val y2: Int)
