/*
 * Flips a daily word's saved state, then refreshes vocabulary progress, and reports any failure
 * with a toast.
 */
package com.aldavia.app.progress

import com.aldavia.app.AppServices
import com.aldavia.domain.DailyWord
import com.aldavia.domain.WordKey

import java.util.concurrent.CancellationException

suspend fun updateSavedWord(
    saved: Boolean,
    services: AppServices,
    word: DailyWord
) {
    try {
        if (saved) services.dailyWords?.remove(WordKey.head(word.word))
        else services.dailyWords?.favorite(word, services.beijingToday)
        services.updateVocabularyProgress()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        services.setToast("单词暂时没存好，请重试")
    }
}
