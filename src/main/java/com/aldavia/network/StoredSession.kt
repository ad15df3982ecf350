/*
 * Holds a refresh string and an optional user id.
 */
package com.aldavia.network

class StoredSession(
    val refresh: String,
    val userId: Long?,
) {
    init {
        // A null id is allowed, but an id of 0 or below throws IllegalArgumentException.
        require(userId == null || userId > 0)
    }

    override fun toString(): String = "StoredSession([redacted])"
}
