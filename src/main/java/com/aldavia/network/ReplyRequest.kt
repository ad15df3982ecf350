package com.aldavia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса на ответ в диалоге.
 */
@Serializable
data class ReplyRequest(
    val mode: String,
    val level: Int = 2,
    val slow: Boolean = false,
    val history: List<SpeakMessage> = emptyList(),
    @SerialName("user_text") val userText: String = "",
    val opening: Boolean = false,
    /** Текст пришёл с клавиатуры. */
    val typed: Boolean = false,
    /**
     * Id разговора; null — не передаём.
     */
    @SerialName("dialog_id") val dialogId: String? = null,
    /**
     * Список флажков по порядку; null — не передаём.
     */
    @SerialName("tasks_done") val tasksDone: List<Boolean>? = null,
)
