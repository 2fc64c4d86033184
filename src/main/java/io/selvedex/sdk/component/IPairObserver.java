/*
 * Callback taking two values in one call, usable as a lambda or method reference.
 */
package io.selvedex.sdk.component;

@FunctionalInterface
public interface IPairObserver<A, B> {
    void update(A first, B second);
}
