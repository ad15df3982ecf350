package com.aldavia.app

/** The four root destinations, each with a title and an icon. */
enum class RootTab(val title: String, val icon: String) {
  /**
   * Declaration order fixes each entry's ordinal.
   */
  TODAY("今天", "📖"),
  ALBUM("相册", "🗂"),
  SPEAKING("口语", "💬"),
  ME("我的", "👤"),
}
