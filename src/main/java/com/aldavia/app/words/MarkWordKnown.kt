/*
 * Flips the word's known flag and shows a toast chosen by its prior state.
 */
package com.aldavia.app.words

import com.aldavia.app.AppServices
import com.aldavia.domain.WordInfo

internal suspend fun AppServices.markWordKnown(info: WordInfo) {
    setKnown(info.key, !info.markedKnown)
    setToast(if (info.markedKnown) "已撤销" else "已标为认识 ✓")
}
