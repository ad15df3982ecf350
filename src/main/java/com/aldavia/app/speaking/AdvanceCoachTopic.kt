/*
 * Saves the next fixed-topic index, and wraps back to zero after the last topic.
 */
package com.aldavia.app.speaking

import com.aldavia.persistence.CoachStore

// 切换到下一个固定话题。
suspend fun advanceCoachTopic(store: CoachStore) {
    store.update { it.copy(topic = (it.topic + 1) % coachTopics.size) }
}
