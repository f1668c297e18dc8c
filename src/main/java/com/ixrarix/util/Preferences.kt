package com.ixrarix.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings on SharedPreferences. Creating one (the Application does, at start)
 * makes it [shared].
 */
class Preferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("lh_preferences", Context.MODE_PRIVATE)

    init {
        shared = this
    }

    /** Returns [default], "" unless given, when the key is absent. */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        lateinit var shared: Preferences
    }
}
