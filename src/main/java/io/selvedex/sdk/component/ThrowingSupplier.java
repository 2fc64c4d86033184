package io.selvedex.sdk.component;

/**
 * A supplier whose get() may throw the checked exception E.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {
    T get() throws E;
}
