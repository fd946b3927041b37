/*
 * A preference row keyed by a string; the Int constructor widens its value to Long.
 */
package workstore

class KeyValueEntry(val key: String, val value: Long?) {
    constructor(key: String, value: Int) : this(key, value.toLong())
}
