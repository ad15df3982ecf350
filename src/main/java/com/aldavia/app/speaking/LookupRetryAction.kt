/*
 * Wraps a LookupState as a no-argument function that calls its retry method when invoked.
 */
package com.aldavia.app.speaking

private class LookupRetryAction(private val receiver: LookupState) : () -> Unit {
    override fun invoke() {
        receiver.retry()
    }
}
