/*
 * An atomic counter; increment returns the value after adding one.
 */
package counting

import java.util.concurrent.atomic.AtomicInteger

class Counter {
    private val count = AtomicInteger()

    fun increment() = count.incrementAndGet()
    fun getCount() = count.get()
}
