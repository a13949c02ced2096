/*
 * Collects ViewModel initializers in call order and builds a ViewModelFactory from them; that
 * factory keeps the last match, so adding the same class twice makes the later lambda win.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.l0_2
import androidx.lifecycle.viewmodel.ViewModelFactoryDsl
import kotlin.reflect.KClass

@ViewModelFactoryDsl
class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (ViewModelExtras) -> T
    ) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
    fun build(): l0_2.b_2 = ViewModelFactory(*initializers.toTypedArray())
}
