package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.registry.DataRegistry;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The event filter over the stored app config: an event is filtered while its "group:name" is in
 * the block list the registry holds, before as well as after SdkConfig applies it.
 */
public final class BlockedEventFilter implements EventFilter {
    private final DataRegistry registry;

    public BlockedEventFilter(DataRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean isFiltered(AbxEvent event) {
        return isFilteredEventName(event.group + ":" + event.eventName);
    }

    @Override
    public boolean isFilteredEventName(String eventName) {
        try {
            JSONArray names = new JSONArray(registry.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVENTS, "[]"));
            for (int i = 0; i < names.length(); i++) {
                if (eventName.equals(names.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            AbxLog.w("Blocked events are not a JSON array", true);
        }
        return false;
    }
}
