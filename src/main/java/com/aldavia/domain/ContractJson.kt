/*
 * Holds the shared JSON setup for contract data: reading skips unknown keys, and writing includes
 * defaults but omits null properties. encodeSorted first encodes a value into an element tree,
 * sorts object keys at every depth, then prints it compact or indented.
 */
package com.aldavia.domain

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 合约 JSON 的统一编解码：读取端宽容未知字段。 */
object ContractJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Inherits every json setting and adds only indentation.
     */
    private val pretty: Json = Json(json) { prettyPrint = true }

    fun <T> encodeSorted(serializer: SerializationStrategy<T>, value: T, prettyPrint: Boolean = false): String {
        // For example, {"b":1,"a":{"d":2,"c":3}} is written as {"a":{"c":3,"d":2},"b":1}.
        val element = sortKeys(json.encodeToJsonElement(serializer, value))
        return (if (prettyPrint) pretty else json).encodeToString(JsonElement.serializer(), element)
    }

    /** 递归地按键名排序所有对象。 */
    fun sortKeys(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { it.key to sortKeys(it.value) })
        is JsonArray -> JsonArray(element.map { sortKeys(it) })
        else -> element
    }
}
