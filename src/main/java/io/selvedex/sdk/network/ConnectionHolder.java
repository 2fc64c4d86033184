/*
 * Pairs the settings registry with a callback that has connected and disconnected hooks; the
 * constructor assigns both public fields and nothing else.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.registry.DataRegistry;

public final class ConnectionHolder {
    public ConnectionCallback listener;
    public DataRegistry settings;

    public ConnectionHolder(DataRegistry settings, ConnectionCallback listener) {
        this.settings = settings;
        this.listener = listener;
    }

    public interface ConnectionCallback {
        void onConnected();

        void onDisconnected();
    }
}
