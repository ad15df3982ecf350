/*
 * Speaks the given text, forwarding its source unchanged to speakWord.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices

private suspend fun speakSource(services: AppServices, text: String, source: Any?) {
    services.speakWord(text, source)
}
