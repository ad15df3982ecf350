/*
 * Records privacy consent as a version string in private shared preferences.
 */
package com.aldavia.app.privacy

import android.content.Context

class PrivacyConsent(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val accepted: Boolean
        get() = prefs.all[KEY] == VERSION

    fun accept() {
        prefs.edit().putString(KEY, VERSION).apply()
    }

    companion object {
        const val PREFS = "privacy"
        const val KEY = "acceptedVersion"
        const val VERSION = "beta-1"
    }
}
