/*
 * Callback that is handed the outcome of an operation as one value.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface Completion<T> {
    void handle(T result);
}
