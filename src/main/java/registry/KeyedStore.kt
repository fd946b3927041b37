/*
 * A HashMap with nullable keys and values, presized to the given capacity.
 */
package registry

class KeyedStore(capacity: Int) : HashMap<Any?, Any?>(capacity)
