/*
 * Data class pairing a phone with before and after values and example strings.
 */
package com.aldavia.domain

data class PhoneImprovement(
    val phone: String,
    val before: Double,
    val after: Double,
    val examples: List<String>
)
