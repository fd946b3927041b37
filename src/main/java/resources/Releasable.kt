/*
 * Exposes only release() over a private AutoCloseable, and release() closes it.
 */
package resources

class Releasable(private val resource: AutoCloseable) {
    fun release() = resource.close()
}
