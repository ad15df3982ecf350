package com.aldavia.domain

object SentenceQuery {

    val SPEEDS = listOf(0.50, 0.70, 0.80, 1.00, 1.20, 1.50)

    fun speedLabel(speed: Double): String {
        require(speed in SPEEDS)
        return when (speed) {
            // Double.toString would give "1.0" here; other speeds print as they are, e.g. 0.50
            // gives "0.5".
            1.00 -> "1"
            else -> speed.toString()
        }
    }

    /**
     * Collapses whitespace and trims; requires 1..200 chars, at least one ASCII letter,
     * and only printable ASCII or typographic quotes, dashes and ellipsis.
     */
    fun normalize(text: String): String {
        // NEL (U+0085) matches neither \s nor \p{Z}, so it is listed on its own.
        val value = text.replace(Regex("[\\s\\p{Z}\\u0085]+"), " ").trim()
        require(value.length in 1..200)
        require(value.any { it in 'a'..'z' || it in 'A'..'Z' })
        require(value.all { it.code in 0x20..0x7e || it in "’‘“”—–…" })
        return value
    }
}
