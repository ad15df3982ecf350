package com.aldavia.network

import com.aldavia.domain.ContractJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.DeserializationStrategy

/**
 * Decodes JSON-Lines values, one complete line at a time. Lines not starting with `{` are skipped;
 * a line that fails to decode is retried once with a `}` appended; undecodable lines are dropped.
 */
object JsonLines {

    fun <T> decode(deserializer: DeserializationStrategy<T>, line: String): T? {
        val t = line.trim()
        if (!t.startsWith("{")) return null
        for (candidate in listOf(t, "$t}")) { // as-is first, then with one closing brace appended
            try {
                return ContractJson.json.decodeFromString(deserializer, candidate)
            } catch (e: IllegalArgumentException) {
                // try the next candidate
            }
        }
        return null
    }

    /** Lines -> decoded values, dropping lines that don't decode. */
    fun <T : Any> stream(deserializer: DeserializationStrategy<T>, lines: Flow<String>): Flow<T> =
        lines.mapNotNull { decode(deserializer, it) }
}
