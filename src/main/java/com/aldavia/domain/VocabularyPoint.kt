/*
 * Holds one week's counts of words seen and words mastered.
 */
package com.aldavia.domain

import java.time.LocalDate

data class VocabularyPoint(val week: LocalDate, val seen: Int, val mastered: Int)
