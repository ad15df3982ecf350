package com.aldavia.domain

import java.time.ZoneId

/**
 * 一张照片的展示名称：有标题用标题，否则按场景取名。
 *
 * 餐食按拍摄时刻（在 [zone] 时区下的小时）细分成早餐、午餐、下午茶、晚餐或夜宵；
 * 没有场景或场景为 OTHER 时叫"随手拍"。
 */
fun DiaryEntry.displayName(zone: ZoneId = ZoneId.systemDefault()): String {
    if (!title.isNullOrEmpty()) return title
    return when (scene) {
        null, PhotoScene.OTHER -> "随手拍"
        // The hour is read in zone, so one createdAt can land in different meals; hours 21 to 4
        // all give 夜宵.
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
