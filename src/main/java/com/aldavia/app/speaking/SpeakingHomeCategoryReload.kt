/*
 * Reload action for a fixed category, where each invocation repeats the model's category call with
 * the same id.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SpeakingCategory
import kotlinx.coroutines.CoroutineScope

internal class SpeakingHomeCategoryReload(
    private val model: SpeakingModel,
    private val category: SpeakingCategory,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        model.category(category.id)
    }
}
