/*
 * Collects values from arrays or collections into one ArrayList. Each add returns the same
 * builder, so calls can be chained; capacity only presizes the list.
 */
package builders

interface ListBuilder {
    fun addArray(values: Array<*>): ListBuilder
    fun addCollection(values: Collection<*>): ListBuilder
}

class SizedListBuilder(capacity: Int) : ListBuilder {
    val items = ArrayList<Any?>(capacity)

    override fun addArray(values: Array<*>) = apply { items.addAll(values) }
    override fun addCollection(values: Collection<*>) = apply { items.addAll(values) }
}
