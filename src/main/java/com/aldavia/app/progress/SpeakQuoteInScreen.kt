/*
 * Reads a daily quote's English text aloud, passing the caller's source through unchanged.
 */
package com.aldavia.app.progress

import com.aldavia.app.AppServices
import com.aldavia.domain.DailyQuote

suspend fun speakQuoteInScreen(
    services: AppServices,
    quote: DailyQuote,
    source: Any
) {
    services.speak(quote.en, source)
}
