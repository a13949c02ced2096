/*
 * Extras that can be changed after construction: they start with a copy of another extras' entries
 * and read values back by key with an unchecked cast.
 */
package viewmodel

class MutableViewModelExtras(initialExtras: ViewModelExtras = Empty) : ViewModelExtras() {
    init {
        this.values.putAll(initialExtras.values)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    fun <T> setValue(key: Key<T>, t: T) {
        this.values[key] = t
    }
}
