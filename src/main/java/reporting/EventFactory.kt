/*
 * Contract for anything that can produce a PageEvent on demand.
 */
package reporting

import tracking.PageEvent

interface EventFactory {
    fun buildPageEvent(): PageEvent
}
