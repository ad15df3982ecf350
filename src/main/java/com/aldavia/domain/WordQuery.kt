/*
 * Turns free lookup text into a lowercase word or single-spaced phrase of letters; anything else
 * fails require with IllegalArgumentException.
 */
package com.aldavia.domain

import java.util.Locale

/** 自由查词的归一化。 */
object WordQuery {
    /**
     * 收窄 + 归一：trim、弯撇号换直撇号、剥首尾标点/引号、小写；
     * 不是单词/短语或超过 40 字符时抛 [IllegalArgumentException]。
     */
    fun normalize(text: String): String {
        val s = text.trim()
            .replace('’', '\'')
            .trim { c -> c in ".,!?;:\"()[]" }
            .lowercase(Locale.ROOT)
        // 只收字母（含内部撇号/连字符、多词空格），其余一律拒收。
        require(s.length <= 40 && Regex("[a-z]+(?:['-][a-z]+)*(?: [a-z]+(?:['-][a-z]+)*)*").matches(s))
        return s
    }
}
