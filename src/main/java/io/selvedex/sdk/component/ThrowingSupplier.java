package io.selvedex.sdk.component;

/**
 * get() declares no throws clause, so only unchecked exceptions can escape despite the E
 * parameter.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {
    T get();
}
