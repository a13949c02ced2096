package viewmodel

/**
 * Extras is a map of additional values that can be supplied to a ViewModel factory
 * when it creates a ViewModel.
 *
 * An implementation of [get] needs to be provided according to your use case.
 */
abstract class ViewModelExtras {
    /**
     * Keys index the values map by equality, so reading and writing an entry must use the same key
     * instance.
     */
    interface Key<T>

    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Empty extras that hold no values.
     */
    object Empty : ViewModelExtras() {
        /**
         * Returns null for every key without looking at values.
         */
        override fun <T> get(key: Key<T>): T? = null
    }

    /**
     * The internal mutable map backing the extras implementation.
     */
    val values: MutableMap<Key<*>, Any?> = mutableMapOf()
}
