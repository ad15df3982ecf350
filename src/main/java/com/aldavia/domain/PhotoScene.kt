/*
 * Defines photo scenes, each with a raw name, Chinese and English labels and an optional
 * speaking-practice spec, plus a helper that names a diary entry by its title, its scene or, for
 * food, the hour it was taken. Serialization is delegated to PhotoSceneSerializer, and of turns a
 * raw name back into a scene, falling back to OTHER.
 */
package com.aldavia.domain

import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * 一组照片的场景 —— 决定输出哪种“快照”练习。
 *
 * 持久化用英文 [rawValue]（见 [PhotoSceneSerializer]），
 * 展示用 [zh]/[en]（非持久化）。
 */
@Serializable(with = PhotoSceneSerializer::class)
enum class PhotoScene(val rawValue: String) {
    /**
     * Raw values are the lookup key for of, which returns the first match, so they must stay
     * distinct; en also shows them directly for every scene except CAFE.
     */
    FOOD("food"), HOME("home"), DESK("desk"),
    TRAVEL("travel"), SUPERMARKET("supermarket"), GYM("gym"),
    AIRPORT("airport"), CAFE("cafe"), OTHER("other");

    /** 展示用中文（非持久化）。 */
    val zh: String
        get() = when (this) {
            FOOD -> "吃喝"
            HOME -> "居家"
            DESK -> "工位"
            TRAVEL -> "出行"
            SUPERMARKET -> "超市"
            GYM -> "健身房"
            AIRPORT -> "机场"
            CAFE -> "咖啡店"
            OTHER -> "其他"
        }

    /** 展示用英文（非持久化）。 */
    val en: String
        get() = if (this == CAFE) "café" else rawValue

    /**
     * 该场景的口语练习规格：(focus, phrases)。
     * OTHER 没有场景化练习，返回 null。
     */
    val practice: Practice?
        get() = when (this) {
            FOOD -> Practice(
                focus = "味道和口感",
                phrases = listOf("super crispy", "perfectly cooked", "a bit too salty", "share a few plates"),
            )
            HOME -> Practice(
                focus = "氛围和风格",
                phrases = listOf("cozy", "minimalist", "natural light pours in", "lived-in"),
            )
            DESK -> Practice(
                focus = "聊自己的风格和状态",
                phrases = listOf("my desk setup", "it sparks joy", "keeps me focused", "a bit cluttered"),
            )
            TRAVEL -> Practice(
                focus = "看到了什么，当下什么感受",
                phrases = listOf("hop on a tram", "the streets are buzzing", "tucked away in the woods", "totally worth it"),
            )
            SUPERMARKET -> Practice(
                focus = "挑东西、比价格",
                phrases = listOf("on sale", "buy one get one free", "a bit pricey", "stock up on snacks"),
            )
            GYM -> Practice(
                focus = "动作和身体的感受",
                phrases = listOf("work out", "a quick warm-up", "feel the burn", "so sore the next day"),
            )
            AIRPORT -> Practice(
                focus = "行程和等待",
                phrases = listOf("check in", "my flight is delayed", "a long layover", "grab a bite before boarding"),
            )
            CAFE -> Practice(
                focus = "点单和氛围",
                phrases = listOf("a flat white, please", "for here or to go", "a cozy corner", "perfect for getting work done"),
            )
            // Null is how the getter signals that a scene has no practice, so callers must handle
            // it.
            OTHER -> null
        }

    /** 单个场景的口语练习：聚焦什么 + 几个地道表达。 */
    data class Practice(val focus: String, val phrases: List<String>)

    /**
     * fixed keeps declaration order minus OTHER; of maps any unmatched string to OTHER instead of
     * failing.
     */
    companion object {
        /** 固定场景（不含 OTHER）。 */
        val fixed: List<PhotoScene> = entries.filter { it != OTHER }

        /** 由英文名还原（未知 → OTHER）。 */
        fun of(raw: String): PhotoScene = entries.firstOrNull { it.rawValue == raw } ?: OTHER
    }
}

/**
 * 一张照片的展示名称：有标题用标题，否则按场景取名。
 *
 * 餐食按拍摄时刻（在 [zone] 时区下的小时）细分成早餐、午餐、下午茶、晚餐或夜宵；
 * 没有场景或场景为 OTHER 时叫"随手拍"。
 */
fun DiaryEntry.displayName(zone: ZoneId = ZoneId.systemDefault()): String {
    // A non-empty title always wins; an empty title counts as none and falls through to the scene.
    if (!title.isNullOrEmpty()) return title
    return when (scene) {
        // Entries with no scene get the same name as OTHER.
        null, PhotoScene.OTHER -> "随手拍"
        // The hour is read in zone, so one instant can get different meal names in different
        // zones; for example, hour 15 gives 下午茶, while hours 21 to 23 and 0 to 4 all fall to 夜宵.
        PhotoScene.FOOD -> when (createdAt.atZone(zone).hour) {
            in 5..9 -> "早餐"
            in 10..13 -> "午餐"
            in 14..16 -> "下午茶"
            in 17..20 -> "晚餐"
            else -> "夜宵"
        }
        else -> scene.zh
    }
}
