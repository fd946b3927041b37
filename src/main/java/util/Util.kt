/*
 * A Size alias, a GL failure exception, and checkState, which throws IllegalStateException when
 * given false.
 */
package util

typealias Size = android.util.Size

class GlFailure(message: String) : Exception(message)

object Checks {
    fun checkState(ok: Boolean) = check(ok)
}
