/*
 * These tests check the factory that ViewModelFactoryBuilder builds, through its method b. When
 * one class is registered twice, the second initializer must be the one that runs, and it must
 * read its value from the extras. A class with no initializer must be refused with an
 * IllegalArgumentException whose message names that class.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class ViewModelFactoryBuilderTest {
    class Named(val name: String?) : ViewModel()
    class Other : ViewModel()

    private val nameKey = object : ViewModelExtras.Key<String> {}

    @Test
    fun theLastInitializerOfAClassMakesItFromTheExtras() {
        val factory = ViewModelFactoryBuilder().apply {
            addInitializer(Named::class) { Named("first") }
            addInitializer(Named::class) { extras -> Named(extras[nameKey]) }
        }.build()
        val given = MutableViewModelExtras().apply { setValue(nameKey, "from extras") }
        // The extras handed to b are a MutableViewModelExtras built from given, not given itself,
        // so the test passes only if the value set under nameKey reaches the initializer through
        // that new object.
        val model = factory.b(Named::class.java, MutableViewModelExtras(given))
        assertEquals("from extras", model.name)
    }

    @Test
    fun anUnregisteredClassIsRefused() {
        val factory = ViewModelFactoryBuilder().apply { addInitializer(Named::class) { Named(null) } }.build()
        // runCatching keeps the failure so its message can be compared. If b returned normally, e
        // is null and the cast below fails, which also fails the test.
        val e = runCatching { factory.b(Other::class.java, ViewModelExtras.Empty) }.exceptionOrNull()
        assertEquals("No initializer set for given class " + Other::class.java.name, (e as IllegalArgumentException).message)
    }
}
