package io.selvedex.sdk.domain.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user properties and the id of that snapshot.
 */
public final class EventProperties {
    public final String snapshotId;
    public final Map<String, Object> properties;

    public EventProperties(String snapshotId, HashMap<String, Object> properties) {
        this.snapshotId = snapshotId;
        this.properties = properties;
    }

    /**
     * The properties as one flat object, without the snapshot id.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
