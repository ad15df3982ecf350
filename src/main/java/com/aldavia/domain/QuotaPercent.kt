/*
 * Passes a server percent through, throwing IllegalArgumentException outside 0 to 100.
 */
package com.aldavia.domain

object QuotaPercent {
    fun fromServer(percent: Int): Int {
        require(percent in 0..100)
        return percent
    }
}
