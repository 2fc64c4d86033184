/*
 * Supplies identity values to the shared registry as persistent priority-5 entries. These are a
 * random install UUID, made only when none is stored, and the advertising id with its
 * limit-tracking flag. start refreshes and then marks started; register calls back only after
 * that.
 */
package io.selvedex.sdk.core.network;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.data.provider.ActionHandler;
import io.selvedex.sdk.data.provider.Initializer;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.UUID;

/**
 * Keeps the identity that requests carry: refresh gives the install its uuid once and reads the
 * device's advertising id.
 */
public final class ApiClient implements Initializer {
    private final Context context;
    private final DataRegistry registry;
    private boolean started = false;

    public ApiClient(Context context, DataRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    public synchronized void refresh() {
        // Only a refresh that finds no stored uuid makes one, and it persists right away so later
        // launches reuse it.
        if (registry.getString(DataKey.STRING_UUID, null) == null) {
            registry.put(new DataEntry(DataKey.STRING_UUID, UUID.randomUUID().toString(), 5, ApiClient.class.getName(), true));
            registry.persist();
        }
        try {
            // The Play services lookup can throw when unavailable; any exception is logged and
            // leaves earlier advertising values as they were.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String adid = info.getId();
            // The same id is stored under both the ADID and GAID keys.
            registry.put(new DataEntry(DataKey.STRING_ADID, adid, 5, ApiClient.class.getName(), true));
            registry.put(new DataEntry(DataKey.STRING_GAID, adid, 5, ApiClient.class.getName(), true));
            registry.put(new DataEntry(DataKey.BOOLEAN_AD_ID_OPT_OUT, info.isLimitAdTrackingEnabled(), 5, ApiClient.class.getName(), true));
        } catch (Exception e) {
            AbxLog.w("advertising id not available: " + e, true);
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
