/*
 * Loads and saves the set of known word keys.
 */
package com.aldavia.persistence

interface WordPrefsStore {
    suspend fun loadKnown(): Set<String>
    suspend fun saveKnown(keys: Set<String>)
}
