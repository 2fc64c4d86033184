/*
 * Maps one value of type T to a result of type R.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface SdkFunction<T, R> {
    R apply(T value);
}
