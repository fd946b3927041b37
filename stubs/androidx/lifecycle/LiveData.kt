// Stand-in for the lifecycle library's observable value: holds a value and its observers.
package androidx.lifecycle

class LiveData<T>(var value: T? = null) {
    val observers = mutableSetOf<Any>()
    fun removeObserver(observer: Any) = observers.remove(observer)
}
