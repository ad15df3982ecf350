/*
 * Turns a pronunciation-scoring JSON reply into a SentenceScore: parse reads the sentence's
 * overall score, then each word's score and its per-phone scores, with normalize rewriting every
 * phone label. A word or phone missing its text or score is dropped without failing the rest,
 * while a missing overall score or an unparseable reply yields null.
 */
package com.aldavia.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

object SsoundResultParser {
    private val arpabet = mapOf(
        "aa" to "ɑ", "ae" to "æ", "ah" to "ʌ", "ao" to "ɔ", "aw" to "aʊ",
        "ay" to "aɪ", "ch" to "tʃ", "dh" to "ð", "eh" to "ɛ", "er" to "ɚ",
        "ey" to "eɪ", "hh" to "h", "ih" to "ɪ", "iy" to "i", "jh" to "dʒ",
        "ng" to "ŋ", "ow" to "oʊ", "oy" to "ɔɪ", "sh" to "ʃ", "th" to "θ",
        "uh" to "ʊ", "uw" to "u", "y" to "j", "zh" to "ʒ"
    )

    /**
     * Strips whitespace and leading stress marks, lowercases, then maps known codes through the
     * table; unknown labels pass through lowercased, e.g. "ˈAH" becomes "ah" and then "ʌ".
     */
    fun normalize(phone: String): String {
        val candidate = phone.trim().trimStart('\'', 'ˈ', 'ˌ').lowercase()
        return arpabet[candidate] ?: candidate
    }

    fun parse(raw: String): SentenceScore? {
        try {
            val root = ContractJson.json.parseToJsonElement(raw).jsonObject
            // Accepts scores either wrapped in a "result" object or placed directly at the root.
            val result = root["result"] as? JsonObject ?: root
            val overall = result.number("overall") ?: return null
            val words = (result["details"] as? JsonArray)?.mapNotNull { element ->
                val word = element as? JsonObject ?: return@mapNotNull null
                val char = word.text("char") ?: return@mapNotNull null
                WordScore(
                    word = char,
                    score = word.number("score") ?: return@mapNotNull null,
                    phones = (word["phone"] as? JsonArray)?.mapNotNull { phoneElement ->
                        val phone = phoneElement as? JsonObject ?: return@mapNotNull null
                        val phoneChar = phone.text("char") ?: return@mapNotNull null
                        PhoneScore(
                            phone = normalize(phoneChar),
                            score = phone.number("score") ?: return@mapNotNull null,
                            pherr = phone.number("pherr") ?: 0,
                            letters = phone.text("ph2alpha")
                        )
                    } ?: emptyList()
                )
            } ?: emptyList()
            // Fluency may be an object with its own overall or a plain number; integrity is
            // optional.
            val fluency = (result["fluency"] as? JsonObject)?.number("overall")
                ?: result.number("fluency")
            return SentenceScore(overall, words, fluency, result.number("integrity"))
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

    /**
     * Non-integer values such as 85.5 count as missing.
     */
    private fun JsonObject.number(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
