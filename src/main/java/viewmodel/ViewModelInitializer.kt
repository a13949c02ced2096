package viewmodel

import androidx.lifecycle.ViewModel

/**
 * It pairs a class type with a lambda implementation which instantiates the ViewModel
 * from the given extras.
 */
internal class ViewModelInitializer<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: (ViewModelExtras) -> T,
)
