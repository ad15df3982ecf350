/*
 * Lenient follow-along check: target and heard text are split into words and stemmed, and the
 * score is the share of target stems found among the heard stems. passes compares the score
 * against threshold, and blocks builds a practice sequence from a rewrite tier.
 */
package com.aldavia.domain

/** 跟读宽松判定：内容词命中 ≥ 60% 即算过。 */
object FollowCheck {
    const val threshold = 0.6

    private val stopWords = setOf(
        "a", "an", "the", "i", "it", "is", "are", "was", "were", "am",
        "be", "to", "of", "on", "in", "at", "for", "with", "and", "but", "or",
        "my", "your", "this", "that", "so", "very", "too", "s"
    )

    fun passes(target: String, heard: String): Boolean = score(target, heard) >= threshold

    fun score(target: String, heard: String): Double {
        val allTargets = Utterance.words(target).map { Utterance.stem(it) }
        val content = allTargets.filter { it !in stopWords }
        // If the target is only stop words, all its words are scored instead.
        val targets = if (content.isNotEmpty()) content else allTargets
        if (targets.isEmpty()) return 0.0
        val heardStems = Utterance.words(heard).map { Utterance.stem(it) }.toSet()
        val hit = targets.count { it in heardStems }
        // For example, one of two content stems heard gives 0.5, below 0.6.
        return hit.toDouble() / targets.size
    }

    /** 前两个分块的英文（去重、去掉与整句相同的），最后接上整句。 */
    fun blocks(tier: RewriteTier): List<String> {
        val minis = tier.chunks.take(2).map { it.en }.distinct().filter { it != tier.en }
        return minis + tier.en
    }
}
