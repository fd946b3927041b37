/*
 * A processing exception, and a timeline of period window offsets keyed by uid.
 */
package media

class ProcessingException(cause: Throwable) : Exception(cause) {
    companion object {
        /**
         * Returns an existing ProcessingException as it is instead of wrapping it again.
         */
        fun from(e: Exception) = e as? ProcessingException ?: ProcessingException(e)
    }
}

// Periods by uid, each with its window offset.
open class Timeline(val offsets: Map<Any, Long> = emptyMap()) {
    class Period { var windowOffsetUs = 0L }

    fun isEmpty() = offsets.isEmpty()

    /**
     * getValue throws NoSuchElementException for an unknown uid.
     */
    fun getPeriod(uid: Any, period: Period) = period.apply { windowOffsetUs = offsets.getValue(uid) }
}
