/*
 * Retries the capture through the model, saving each entry with its bytes.
 */
package com.aldavia.app.capture

import com.aldavia.app.AppServices

internal suspend fun retrySave(model: CaptureModel, services: AppServices) {
    model.retry(services.api) { entry, bytes -> services.save(entry, bytes) }
}
