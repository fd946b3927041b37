/*
 * Thin forwarders from debug and error calls to android.util.Log.
 */
package shared

import android.util.Log

object Logger {
    fun debug(tag: String, msg: String) = Log.d(tag, msg)
    fun error(tag: String, msg: String) = Log.e(tag, msg)
}
