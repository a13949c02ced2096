// Stand-in for the obfuscated name k0_2 (androidx ViewModel), which no package holds.
package androidx.lifecycle;

public abstract class k0_2 {
}
