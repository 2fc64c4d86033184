package io.selvedex.sdk.data.provider;

/**
 * Told when an Initializer has started.
 */
public interface ActionHandler {
    void onInitialized();
}
