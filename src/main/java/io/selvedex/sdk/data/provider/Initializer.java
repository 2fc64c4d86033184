package io.selvedex.sdk.data.provider;

/**
 * A provider that prepares its data on start. A handler registered after the start is told at
 * once.
 */
public interface Initializer {
    void start();

    void register(ActionHandler handler);
}
