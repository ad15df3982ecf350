/*
 * Parses strict x.y.z version strings into three integers and compares two versions, treating
 * either malformed one as lower.
 */
@file:JvmName("RemoteConfigKt")

package com.aldavia.network

internal fun versionParts(version: String): List<Int>? {
    if (!Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(version)) return null
    // A digit run too large for Int makes toIntOrNull fail, so the whole version is rejected.
    val parts = version.split('.').map { it.toIntOrNull() ?: return null }
    return parts
}

fun compareVersions(current: String, minimum: String): Int {
    val cur = versionParts(current) ?: return -1
    val min = versionParts(minimum) ?: return -1
    // Compares part by part: 1.10.0 against 1.9.5 differs first at index 1, so 10 > 9 returns a
    // positive result.
    for (i in 0..2) if (cur[i] != min[i]) return cur[i].compareTo(min[i])
    return 0
}
