/*
 * Enum of three boards, each paired with its lowercase name as a wire string.
 */
package com.aldavia.network

enum class SpeakBoard(val wire: String) { SCENE("scene"), TALK("talk"), COACH("coach") }
