/*
 * Contract for reading, writing and clearing a stored session, and for supplying a device id.
 */
package com.aldavia.network

interface TokenStore {
    fun read(): StoredSession?
    fun write(session: StoredSession)
    fun deviceId(): String
    fun clear()
}
