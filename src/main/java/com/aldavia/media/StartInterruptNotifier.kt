/*
 * Runs the given interruption callback directly from a suspending context.
 */
package com.aldavia.media

internal suspend fun notifyInterrupted(onInterrupted: () -> Unit) = onInterrupted()
