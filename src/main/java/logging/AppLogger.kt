/*
 * Sends each message to every adapter in one shared list, tagged LH, at one of five Android
 * priorities.
 */
package logging

import android.util.Log
import com.ixrarix.util.LogAdapter

/**
 * The app's logger. Messages go to every registered [LogAdapter]; before the first adapter is
 * added they are dropped.
 */
object AppLogger {
    private const val TAG = "LH"
    private val adapters = mutableListOf<LogAdapter>()

    fun addLogAdapter(adapter: LogAdapter) {
        adapters.add(adapter)
    }

    fun debug(message: String?) = log(Log.DEBUG, message, null)

    fun info(message: String?) = log(Log.INFO, message, null)

    /**
     * The one-argument log call writes at verbose priority.
     */
    fun log(message: String?) = log(Log.VERBOSE, message, null)

    fun warning(message: String?) = log(Log.WARN, message, null)

    fun error(message: String?) = log(Log.ERROR, message, null)

    fun error(message: String?, throwable: Throwable?) = log(Log.ERROR, message, throwable)

    private fun log(priority: Int, message: String?, throwable: Throwable?) {
        // Without a throwable, a null message becomes the text "null"; with one, the stack trace
        // follows the message on a new line.
        val text = if (throwable == null) message.toString() else "$message\n${Log.getStackTraceString(throwable)}"
        adapters.forEach { it.log(priority, TAG, text) }
    }
}
