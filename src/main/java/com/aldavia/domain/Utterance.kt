package com.aldavia.domain

import java.util.Locale

/**
 * Turns free speech into spoken tokens. Pause markers split the text into
 * segments, each segment is split into Chinese and non-Chinese runs, and filler
 * words become their own FILLER tokens.
 */
object Utterance {
    private val pauses: CharArray = "".toCharArray()

    /// Filler words in English speech, matched case-insensitively.
    private val englishFillers = setOf("", "", "", "", "", "", "", "", "", "", "mm")
    private val chineseFillers = listOf("", "", "", "", "", "", "", "", "")

    fun tokens(text: String): List<SpokenToken> {
        val tokens = mutableListOf<SpokenToken>()
        for (segment in text.split(*pauses)) {
            for (run in scriptRuns(segment)) {
                val piece = run.text.toString()
                val words = piece.splitWhere(Char::isWhitespace)

                if (run.isChinese) {
                    for (word in words) {
                        var rest = word
                        while (true) {
                            val filler = chineseFillers.firstOrNull { rest.startsWith(it) && rest.length > it.length }
                            if (filler != null) {
                                tokens += SpokenToken(filler, SpokenToken.Kind.FILLER)
                                rest = rest.drop(filler.length)
                            } else {
                                tokens += SpokenToken(
                                    rest,
                                    if (rest in chineseFillers) SpokenToken.Kind.FILLER else SpokenToken.Kind.ZH,
                                )
                                break
                            }
                        }
                    }
                } else {
                    val bridge = mutableListOf<String>()
                    for (word in words) {
                        if (word.lowercase(Locale.ROOT) in englishFillers) {
                            flush(bridge, tokens)
                            tokens += SpokenToken(word, SpokenToken.Kind.FILLER)
                        } else {
                            bridge += word
                        }
                    }
                    flush(bridge, tokens)
                }
            }
        }
        return tokens
    }

    private data class Run(val text: StringBuilder, val isChinese: Boolean)

    private fun scriptRuns(segment: String): List<Run> {
        val runs = mutableListOf<Run>()
        for (ch in segment) {
            val isChinese = ch.code in 0x3400..0x9FFF
            val last = runs.lastOrNull()
            // Whitespace stays in the current run instead of starting a new one.
            if (last != null && (ch.isWhitespace() || last.isChinese == isChinese)) {
                last.text.append(ch)
            } else {
                runs += Run(StringBuilder().append(ch), isChinese)
            }
        }
        return runs
    }

    /// A filler splits a bridge: the pending words are emitted as one EN token.
    private fun flush(bridge: MutableList<String>, tokens: MutableList<SpokenToken>) {
        if (bridge.isNotEmpty()) tokens += SpokenToken(bridge.joinToString(" "), SpokenToken.Kind.EN)
        bridge.clear()
    }

    fun englishWordCount(tokens: List<SpokenToken>): Int =
        tokens.filter { it.kind == SpokenToken.Kind.EN }
            .sumOf { it.text.split(*charArrayOf()).count { word -> word.isNotEmpty() } }

    /// Lowercased words, apostrophes kept: "doesn't" stays one word.
    /// Digits and other number characters count as word characters.
    fun words(text: String): List<String> =
        text.lowercase(Locale.ROOT).splitWhere { !(it in 'a'..'z' || it.isNumber() || it == '\'') }
            .map { it.trim(*charArrayOf()) }
            .filter { it.isNotEmpty() }

    private fun Char.isNumber() =
        category == CharCategory.DECIMAL_DIGIT_NUMBER ||
            category == CharCategory.LETTER_NUMBER ||
            category == CharCategory.OTHER_NUMBER

    /// Reduces an inflected word to a stem by stripping common suffixes.
    internal fun stem(word: String): String {
        val w = word.lowercase(Locale.ROOT).removeSuffix("")
        return when {
            w.endsWith("") && w.length > 4 -> w.dropLast(3) + ""
            w.endsWith("") && w.length > 5 -> w.dropLast(2)
            w.endsWith("") && w.length > 4 &&
                listOf("", "", "", "").any { w.dropLast(2).endsWith(it) } -> w.dropLast(2)
            w.endsWith("") && !w.endsWith("ss") && w.length > 3 -> w.dropLast(1)
            else -> w
        }
    }
}
