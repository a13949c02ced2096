package viewmodel

import androidx.lifecycle.k0_2

/**
 * It pairs a class type with a lambda implementation which instantiates the ViewModel
 * from the given extras.
 */
internal class ViewModelInitializer<T : k0_2>(
    val clazz: Class<T>,
    val initializer: (ViewModelExtras) -> T,
)
