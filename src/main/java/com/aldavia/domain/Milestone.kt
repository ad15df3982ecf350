/*
 * Holds one milestone's progress toward its target and derives, from those values, whether it is
 * earned and its rule text.
 */
package com.aldavia.domain

/**
 * A milestone row: [earned] is current >= target; [description] is the fixed
 * rule copy for the milestone's id.
 */
data class Milestone(
    val id: String,
    val name: String,
    val current: Int,
    val target: Int,
) {
    /**
     * Reaching the target exactly counts, e.g. current 10 and target 10 give true.
     */
    val earned: Boolean get() = current >= target

    /**
     * The first matching branch wins, and prefix branches insert target rather than reading the
     * id; any unmatched id gets the final text.
     */
    val description: String get() = when {
        id == "coach-1" -> "第一次跟读完一句自己想说的话"
        id == "coach-10" -> "累计用自己的话说出 10 句英语"
        id == "coach-100" -> "累计用自己的话说出 100 句英语"
        id == "coach-ielts" -> "第一次跟读完雅思 7+ 的说法"
        id.startsWith("photo-") -> "累计拍摄 $target 张照片，删除照片不扣减"
        id == "spoken-1" -> "完成一句语音，场景实战、对练、热身和这句话英语怎么说都算"
        id.startsWith("talk-") -> "累计完成 $target 轮对练，包含打字和临时对话，开场招呼不算"
        id.startsWith("scene-") -> "进入场景点评页累计 $target 次，重复练习也算"
        id == "three-stars" -> "任意一段场景对话获得三星"
        id == "full-scene" -> "完成一个场景当前目录下的全部对话"
        id.startsWith("streak-") -> "连续打卡 $target 天，自动补签也算"
        id.startsWith("words-") -> "按单词本规则掌握 $target 个词，每日一词收藏不增加掌握数"
        id == "score-90" -> "句子模式的总分达到 90 分，单词跟读不算"
        else -> "同一自然周至少评测 5 句，句子平均分达到 80 分"
    }
}
