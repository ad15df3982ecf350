/*
 * Serializable record of a scored English sentence with its date string.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class BestSentence(val english: String, val score: Int, val date: String)
