// Stands in for the SingSound SDK's com.core.sp.SharedPreferencesManager: typed values kept in Android SharedPreferences files.
package com.core.sp

import android.content.Context

class SharedPreferencesManager private constructor(private val context: Context) {

    /** Writes [value] under [key] in the preferences file [file], by its type; null removes the key. */
    fun setParam(file: String, key: String, value: Any?) {
        val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /** Reads [key] from [file] as the type of [default], which is returned when the key is absent. */
    fun getParam(file: String, key: String, default: Any?): Any? {
        val preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        if (!preferences.contains(key)) return default
        return when (default) {
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Float -> preferences.getFloat(key, default)
            is Long -> preferences.getLong(key, default)
            else -> preferences.getString(key, default as String?)
        }
    }

    companion object {
        private var instance: SharedPreferencesManager? = null

        /** One instance per process; [password] names no file and is not used for storage here. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, password: String): SharedPreferencesManager =
            instance ?: SharedPreferencesManager(context.applicationContext ?: context).also { instance = it }
    }
}
