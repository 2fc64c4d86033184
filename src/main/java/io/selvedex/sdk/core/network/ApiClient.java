package io.selvedex.sdk.core.network;

import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.data.provider.ActionHandler;
import io.selvedex.sdk.data.provider.Initializer;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.UUID;

/**
 * Keeps the identity that requests carry: refresh gives the install its uuid once.
 */
public final class ApiClient implements Initializer {
    private final DataRegistry registry;
    private boolean started = false;

    public ApiClient(DataRegistry registry) {
        this.registry = registry;
    }

    public synchronized void refresh() {
        if (registry.getString(DataKey.STRING_UUID, null) == null) {
            registry.put(new DataEntry(DataKey.STRING_UUID, UUID.randomUUID().toString(), 5, ApiClient.class.getName(), true));
            registry.persist();
        }
    }

    @Override
    public void start() {
        refresh();
        started = true;
    }

    @Override
    public void register(ActionHandler handler) {
        if (started) {
            handler.onInitialized();
        }
    }
}
