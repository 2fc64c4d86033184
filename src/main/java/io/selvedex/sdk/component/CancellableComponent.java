package io.selvedex.sdk.component;

/**
 * A component that holds work, such as a timer, until disposed.
 */
public interface CancellableComponent {
    void dispose();
}
