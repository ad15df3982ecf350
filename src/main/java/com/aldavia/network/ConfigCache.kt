/*
 * Declares a cache that returns a nullable string and stores one.
 */
package com.aldavia.network

interface ConfigCache {
    fun read(): String?
    fun write(value: String)
}
