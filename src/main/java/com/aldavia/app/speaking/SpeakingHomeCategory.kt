/*
 * Suspending action bound to one category, calling the model's category lookup with that
 * category's id when invoked.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SpeakingCategory
import kotlinx.coroutines.CoroutineScope

internal class SpeakingHomeCategory(
    private val model: SpeakingModel,
    private val category: SpeakingCategory,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        model.category(category.id)
    }
}
