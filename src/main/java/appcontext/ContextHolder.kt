/*
 * Keeps one process-wide Context; get throws IllegalStateException until set has run.
 */
package appcontext

import android.content.Context

object ContextHolder {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun set(context: Context) {
        // Keeps the application context, so an Activity passed in is not held.
        this.context = context.applicationContext
    }

    @JvmStatic
    fun get(): Context = checkNotNull(context) { "ContextHolder.set was not called" }
}
