package com.aldavia.app.poster

/**
 * Share destinations, each pairing a display label with an app package and a channel tag.
 */
enum class PosterShareTarget(val label: String, val packageName: String, val channel: String) {
    XIAOHONGSHU("小红书", "com.xingin.xhs", "other"),
    WECHAT("微信", "com.tencent.mm", "wechat"),
}
