/*
 * Wraps check and require: on false, checkState throws IllegalStateException and checkArgument
 * throws IllegalArgumentException.
 */
package checks

object Checks {
    fun checkState(message: String, condition: Boolean) = check(condition) { message }

    fun checkArgument(message: String, condition: Boolean) = require(condition) { message }
}
