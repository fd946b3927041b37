/*
 * get returns the first listed quirk that is an instance of the type, or null.
 */
package camerainfo

class CameraInfoHandle(val implementation: Any)

class QuirkSet(private val quirks: List<Any>) {
    fun get(type: Class<*>): Any? = quirks.firstOrNull(type::isInstance)
}
