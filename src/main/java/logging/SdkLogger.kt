/*
 * Writes to Logcat under one tag, mapping levels 0, 1 and 2 to debug, warn and error and appending
 * the stack trace when an error is given.
 */
package logging

import android.util.Log

object SdkLogger {
    private val priorities = intArrayOf(Log.DEBUG, Log.WARN, Log.ERROR)

    fun get() = this

    // level 0 debug, 1 warning, 2 error
    fun log(level: Int, message: String, error: Throwable?, args: Array<Any?>) {
        // Formats only when args are present, so a message with a literal % and no args prints as
        // it is.
        val text = if (args.isEmpty()) message else message.format(*args)
        Log.println(priorities[level], "SdkLogger", if (error == null) text else text + "\n" + Log.getStackTraceString(error))
    }
}
