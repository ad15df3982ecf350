/*
 * Lists the kinds of progress milestone the app distinguishes.
 */
package com.aldavia.app.progress

enum class MilestoneKind { PHOTO, SPOKEN, TALK, SCENE, STAR, STREAK, WORDS, SCORE }
