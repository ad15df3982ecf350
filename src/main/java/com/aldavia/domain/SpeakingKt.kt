/*
 * Fixes the accent used for words to Accent.UK, exposed to Java through the SpeakingKt class.
 */
@file:JvmName("SpeakingKt")

package com.aldavia.domain

val WORD_ACCENT: Accent = Accent.UK
