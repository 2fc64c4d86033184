/*
 * Wraps a pre-built common JSON block and an array of events into the body posted to the events
 * endpoint, whose path is ApiEndpoints.EVENTS_PATH formatted with key.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventsBatch implements ApiRequest {
    private JSONObject common;
    private JSONArray events;
    private String key;

    public EventsBatch(JSONObject common, JSONArray events, String key) {
        this.common = common;
        this.events = events;
        this.key = key;
    }

    @Override
    public final String getPath() {
        return String.format(ApiEndpoints.EVENTS_PATH, this.key);
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("common", this.common);
            // Events go under the short key "evts". A null common or events removes its key
            // instead of sending null.
            json.put("evts", this.events);
            return json;
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
