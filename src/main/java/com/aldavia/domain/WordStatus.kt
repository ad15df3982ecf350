/*
 * Lists the three review states a word entry moves through.
 */
package com.aldavia.domain

/**
 * 词条复习状态。
 */
enum class WordStatus {
    NEW,
    REVIEW,
    MASTERED,
}
