/*
 * Splits text at caller-chosen separator characters, dropping empty pieces, and checks characters
 * against a fixed set of Unicode punctuation categories.
 */
package com.aldavia.domain

import kotlin.text.CharCategory

private val punctuation = setOf(
    CharCategory.CONNECTOR_PUNCTUATION,
    CharCategory.DASH_PUNCTUATION,
    CharCategory.START_PUNCTUATION,
    CharCategory.END_PUNCTUATION,
    CharCategory.INITIAL_QUOTE_PUNCTUATION,
    CharCategory.FINAL_QUOTE_PUNCTUATION,
    CharCategory.OTHER_PUNCTUATION,
)

fun String.splitWhere(isSeparator: (Char) -> Boolean): List<String> = buildList {
    var start = 0
    this@splitWhere.forEachIndexed { index, char ->
        if (isSeparator(char)) {
            // Adjacent or leading separators add nothing here: "a,,b" split on commas gives [a,
            // b].
            if (index > start) add(substring(start, index))
            start = index + 1
        }
    }
    if (start < this@splitWhere.length) add(substring(start))
}

fun Char.isPunctuation() = this.category in punctuation
