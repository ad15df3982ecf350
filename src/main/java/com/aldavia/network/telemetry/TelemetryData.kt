/*
 * Builds telemetry events whose props are checked against rules chosen by event name. Each known
 * name copies only its allowed keys from the caller's props, clamping numbers and enforcing fixed
 * value sets. Any other name must be in the no-props set. Failures surface as
 * IllegalArgumentException from require or requireNotNull, so callers of event must expect it to
 * throw. shareChannel maps a share target to one of the values poster_share accepts as its
 * channel.
 */
package com.aldavia.network.telemetry

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 埋点数据层：[event] 按事件白名单校验并收紧 props，返回可直接序列化的 [Event]。
 */
object TelemetryData {

  val json =
    Json {
      // 写出缺省值；null 字段省略；忽略未知键。
      encodeDefaults = true
      explicitNulls = false
      ignoreUnknownKeys = true
    }

  /**
   * Known screen names. event maps any other screen to "other", and screen_view drops a from value
   * that is not in this set.
   */
  val screens = setOf(
    "today", "scenes", "words", "capture", "result", "poster", "account", "login", "consent", "other",
    "speak_home", "scene", "talk", "me", "progress", "daily_word",
  )

  /** 不带 props 的事件集（传入的 props 被忽略）。其余未列出的事件名一律拒绝。 */
  private val empty = setOf(
    "daily_word_open", "scene_open", "scene_turn", "hint_open", "lookup_open", "quota_empty",
    "capture_open", "capture_shot", "capture_cancel", "photo_pick_album", "sticker_tap",
    "word_play_tts", "word_save", "guess_submit",
    "record_start", "record_cancel", "poster_open", "poster_save", "upgrade_prompt_shown",
    "notice_shown",
  )

  /**
   * The closed set of codes that error_shown accepts for its code prop.
   */
  val errors = setOf(
    "bad_request", "photo_unknown", "unauthorized", "code_invalid", "invite_required",
    "invite_invalid", "account_disabled", "consent_required", "content_blocked",
    "upgrade_required", "daily_limit", "rate_limited", "internal", "upstream", "busy",
    "offline", "timeout", "local_error",
  )

  /**
   * Copies the key as a whole number clamped to 0..ceil. For example, secs 75 with ceil 60 becomes
   * 60, and -5 becomes 0. A missing or non-integer value is skipped when optional but fails
   * require when required.
   */
  private fun JsonObject.putNumber(
    builder: JsonObjectBuilder,
    key: String,
    ceil: Long,
    required: Boolean = true,
  ) {
    val n = this[key]?.jsonPrimitive?.longOrNull
    if (n != null) {
      builder.put(key, n.coerceIn(0L, ceil))
    } else {
      require(!required)
    }
  }

  /**
   * The key must be present with a value from allowed; otherwise require throws and no event is
   * built.
   */
  private fun JsonObject.putChoice(builder: JsonObjectBuilder, key: String, allowed: Set<String>) {
    val v = this[key]?.jsonPrimitive?.content
    require(v != null && v in allowed)
    builder.put(key, v)
  }

  /** 构造已校验 props 的事件。[props] 只放本白名单内的键。名未知/集合越界一律抛。 */
  fun event(
    name: String,
    screen: String,
    session: String,
    props: JsonObject = JsonObject(emptyMap()),
    now: Instant = Instant.now(),
  ): Event {
    // Each branch writes only into the builder p. Names without a branch must be in empty; their
    // props are ignored and the result is an empty object.
    val built = buildJsonObject {
    val p = this
    when (name) {
      "record_too_short" -> props.putNumber(p, "secs", 60L)
      "talk_turn" -> p.put("temp", requireNotNull(props["temp"]?.jsonPrimitive?.booleanOrNull))
      "scene_done" -> props.putNumber(p, "stars", 3)
      "warmup_done" -> props.putNumber(p, "n", 4)
      "rewrite_level_switch" -> props.putChoice(p, "level", setOf("basic", "daily", "ielts7"))
      "screen_view" -> {
        props.putNumber(p, "duration_ms", 1_800_000L)
        // from is optional and is dropped without error unless it is a known screen.
        props["from"]?.jsonPrimitive?.content?.let { if (it in screens) p.put("from", it) }
      }
      "poster_share" -> props.putChoice(p, "channel", setOf("wechat", "moments", "qq", "weibo", "other", "unknown"))
      "app_background" -> props.putNumber(p, "duration_ms", 14_400_000L)
      "app_open" -> {
        // cold is mandatory; a missing or non-boolean value fails requireNotNull.
        val cold = requireNotNull(props["cold"]?.jsonPrimitive?.booleanOrNull)
        p.put("cold", cold)
        // 越界的启动耗时整段不带
        if (cold) {
          // launch_ms is kept only on cold starts and only within 0..60000. Unlike putNumber, an
          // out-of-range value such as 75000 is omitted rather than clamped.
          props["launch_ms"]?.jsonPrimitive?.longOrNull
            ?.takeIf { it in 0L..60_000L }
            ?.let { p.put("launch_ms", it) }
        }
      }
      "pron_assess" -> {
        props.putChoice(p, "mode", setOf("sent", "word"))
        val ok = requireNotNull(props["ok"]?.jsonPrimitive?.booleanOrNull)
        p.put("ok", ok)
        // 仅在失败时带可选的 code。
        if (!ok) {
          // A code that is not an integer is dropped without error.
          props["code"]?.jsonPrimitive?.intOrNull?.let { p.put("code", it) }
        }
      }
      "permission_result" -> {
        props.putChoice(p, "kind", setOf("camera", "mic", "photos"))
        p.put("granted", requireNotNull(props["granted"]?.jsonPrimitive?.booleanOrNull))
      }
      "natural_open" -> props.putChoice(p, "via", setOf("button", "menu"))
      "error_shown" -> props.putChoice(p, "code", errors)
      else -> require(name in empty)
    }
    }
    // ts comes from Instant.toString, which gives the ISO-8601 UTC form.
    return Event(
      name = name,
      ts = now.toString(),
      session_id = session,
      screen = if (screen in screens) screen else "other",
      props = built,
    )
  }

  /**
   * 按目标包名/Activity 归类分享渠道：微信只有朋友圈页面算 moments，其余微信目标算 wechat。
   */
  fun shareChannel(pkg: String, cls: String): String = when {
    // The timeline activity check must come before the plain package match, or moments would be
    // reported as wechat.
    pkg == "com.tencent.mm" && cls == "com.tencent.mm.ui.tools.ShareToTimeLineUI" -> "moments"
    pkg == "com.tencent.mm" -> "wechat"
    pkg == "com.tencent.mobileqq" -> "qq"
    pkg == "com.sina.weibo" -> "weibo"
    else -> "other"
  }
}
