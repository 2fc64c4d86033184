/*
 * Builds test collaborators over the Robolectric application: a preference-backed key-value store,
 * a data registry over a new store with a logger that prints nothing, and a helper that writes one
 * entry into a registry. Tests use these instead of starting the SDK.
 */
package io.selvedex.sdk;

import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.prefs.PreferenceStore;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's real preference file and a logger that drops its messages.
 */
public final class TestStores {
    /**
     * Both overrides have empty bodies, so warnings and errors raised by the code under test
     * produce no output.
     */
    public static final Logger LOGGER = new Logger() {
        @Override
        public void warn(String message) {
        }

        @Override
        public void error(String message) {
        }
    };

    private TestStores() {}

    public static KeyValueStore prefs() {
        return new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    public static DataRegistry registry() {
        return new DataRegistry(prefs(), LOGGER);
    }

    public static void put(DataRegistry registry, DataKey key, Object value) {
        // Wraps the value in an entry whose other arguments are fixed, so a test can seed any key
        // with one call.
        registry.put(new DataEntry(key, value, 5, "test", true));
    }
}
