package com.ixrarix.util

import android.util.Log

/** Writes the app's log messages to Android's log. */
open class LogAdapter {
    open fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }
}
