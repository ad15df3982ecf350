// Stand-in for the SingSound pronunciation SDK (com.xs.utils.LocalLog): the SDK's log switch.
package com.xs.utils

object LocalLog {
    @Volatile var enabled = false
        private set

    @JvmStatic
    fun switchLog(console: Boolean, file: Boolean) {
        enabled = console || file
    }
}
