/*
 * Runs understanding with the chosen option's zh text as the meaning.
 */
package com.aldavia.app.speaking

import com.aldavia.network.RephraseOption

internal suspend fun understandOption(session: CoachSession, option: RephraseOption) =
    session.understand(meaning = option.zh)
