package com.aldavia.network

import kotlinx.serialization.Serializable

/** A hint given in two registers: one casual line and one formal line. */
@Serializable
data class SpeakHint(
    val casual: HintLine,
    val formal: HintLine
)
