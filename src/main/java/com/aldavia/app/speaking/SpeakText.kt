/*
 * Speaks the given text by passing it, with its source, to services.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices

internal suspend fun speakText(services: AppServices, text: String, source: Any?) {
    services.speakWord(text, source)
}
