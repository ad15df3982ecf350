package com.aldavia.domain

/** 知识点词条键的推导。 */
object WordKey {
    /** 前置量词/修饰词（"a coffee" 的 a 不是内容词）。 */
    internal val determiners = setOf("a", "an", "the", "some", "half", "two", "three", "few", "pair", "piece")

    /**
     * 词条键：核心词序列最后一个词的词干（"an old book"、"rare book"、"a book" 同为 `book`）；
     * 没有核心词时退到整串小写。
     */
    fun head(en: String): String = core(en).lastOrNull()?.let(Utterance::stem) ?: en.lowercase()

    /** 中心词（"a coffee" → "coffee"，"Shanghai Disneyland" → "disneyland"）。 */
    internal fun headText(en: String): String = core(en).lastOrNull() ?: en.lowercase()

    /** 修饰词：核心词序列去掉中心词和限定词后取词干（"an old book" → [old]）。 */
    internal fun modifiers(en: String): List<String> =
        core(en).dropLast(1).filter { it !in determiners }.map(Utterance::stem)

    /** 是否只有一个词（按空白分词、剥首尾标点后）。 */
    internal fun isSingleWord(en: String): Boolean = words(en).size == 1

    /** 核心词序列："a glass of milk" → [milk]；"rare job" → [rare, job]。 */
    internal fun core(en: String): List<String> {
        var w = words(en)
        // words() has already lowercased, so "Of" matches too; -1 when absent fails the range
        // check.
        val of = w.lastIndexOf("of")
        // Cuts only when "of" is not the last word: "a cup of" keeps all three words; lastIndexOf
        // makes "a slice of a piece of cake" give [cake].
        if (of in 0 until w.size - 1) w = w.subList(of + 1, w.size)
        return w
    }

    /** 小写分词、丢首尾标点（"Shanghai Disneyland!" → [shanghai, disneyland]）。 */
    internal fun words(en: String): List<String> =
        en.lowercase().splitWhere(Char::isWhitespace)
            .map { it.trim { c -> c.isPunctuation() } }
            .filter(String::isNotEmpty)
}
