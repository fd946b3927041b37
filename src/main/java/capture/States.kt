/*
 * Plain value and listener types for capture output and integer states.
 */
package capture

class CaptureOutput(val value: Any?)
data class StateValue(val state: Int)
fun interface StateListener { fun onStateChanged(state: StateValue) }
