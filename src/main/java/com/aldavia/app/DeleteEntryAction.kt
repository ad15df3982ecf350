/*
 * Deletes a diary entry by id, forgets its photos, then refreshes vocabulary progress, in that
 * order.
 */
package com.aldavia.app

import java.util.UUID

internal class DeleteEntryAction(
    private val services: AppServices,
    private val id: UUID,
) {
    suspend operator fun invoke() {
        services.diary.delete(id)
        services.photos.forget(id)
        services.updateVocabularyProgress()
    }
}
