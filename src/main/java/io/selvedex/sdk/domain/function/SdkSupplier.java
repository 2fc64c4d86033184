/*
 * Produces a value of type T on demand, taking no input.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface SdkSupplier<T> {
    T get();
}
