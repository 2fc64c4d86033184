/*
 * One-method callback, usable as a lambda; DeeplinkDispatchTask passes each deeplink to update.
 */
package io.selvedex.sdk.component;

@FunctionalInterface
public interface IObserver<T> {
    void update(T value);
}
