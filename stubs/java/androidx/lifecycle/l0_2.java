// Stand-in for the obfuscated name l0_2 (androidx ViewModelProvider) with its factory interface b_2.
// The served ViewModelProvider.Factory takes CreationExtras, not this project's ViewModelExtras.
package androidx.lifecycle;

import viewmodel.ViewModelExtras;

public class l0_2 {
    public interface b_2 {
        <T extends ViewModel> T b(Class<T> modelClass, ViewModelExtras extras);
    }
}
