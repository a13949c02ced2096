package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.l0_2

/**
 * Creates ViewModel instances from a set of [initializers]. Each provided initializer is
 * expected to produce a new instance of its respective ViewModel class. When several
 * initializers match the requested class, the last one wins.
 */
internal class ViewModelFactory(vararg initializers: ViewModelInitializer<*>) : l0_2.b_2 {
    private val initializers = initializers
    override fun <T : ViewModel> b(modelClass: Class<T>, extras: ViewModelExtras): T {
        var viewModel: T? = null
        for (viewModelInitializer in initializers) {
            // Matching is exact class equality; a subclass of a registered class does not match.
            if (viewModelInitializer.clazz == modelClass) {
                // The loop never breaks, so every matching initializer runs and the last one's
                // result is kept.
                @Suppress("UNCHECKED_CAST")
                viewModel = viewModelInitializer.initializer.invoke(extras) as? T
            }
        }
        // Also reached when the last matching initializer's result fails the cast to T.
        @Suppress("ReplaceCheckWithNotNull")
        if (viewModel != null) {
            return viewModel
        } else {
            throw IllegalArgumentException(
                "No initializer set for given class ${modelClass.name}"
            )
        }
    }
}
