/*
 * Keeps user properties in memory, saves them as JSON under one storage key, and serves them as
 * snapshots tagged with a snapshot id from the registry. The constructor restores the last saved
 * JSON. applyChanges drains a queue of set and remove operations, validates each key, and rewrites
 * the stored JSON after every operation. When anything changed, it stores a new random snapshot
 * id, so later snapshots carry a different id from earlier ones.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPropertyStore implements SnapshotProvider {
    private HashMap<String, Object> properties = new HashMap<>();
    private KeyValueStore storage;
    private Logger logger;
    private DataRegistry registry;

    public UserPropertyStore(KeyValueStore storage, Logger logger, DataRegistry registry) {
        this.storage = storage;
        this.logger = logger;
        this.registry = registry;

        // A missing entry leaves the map empty. Malformed JSON is logged and also leaves the map
        // empty.
        String userPropertyString = this.storage.getValue("LAST_USER_PROPERTY");
        if (userPropertyString != null) {
            try {
                JSONObject temp = new JSONObject(userPropertyString);
                Iterator<?> keys = temp.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    this.properties.put(key, temp.get(key));
                }
            } catch (Exception e) {
                this.logger.error(e.toString());
            }
        }
    }

    @Override
    public final EventProperties getSnapshot() {
        // Copies into a new map so later changes to properties do not alter a snapshot already
        // handed out; the values themselves are shared, not copied.
        HashMap<String, Object> ret = new HashMap<>();
        for (String key : properties.keySet()) {
            ret.put(key, properties.get(key));
        }
        String snapShotId = this.registry.getString(DataKey.STRING_USER_SNAPSHOT_ID, null);
        return new EventProperties(snapShotId, ret);
    }

    public final Boolean applyChanges(ActionCheck actionCheck) {
        Boolean updated = false;
        // The queue is consumed, so the ActionCheck holds no operations after the call.
        Queue<ActionCheck.PropertyOperation> q = actionCheck.operations;
        Boolean keyChecked;
        ActionCheck.PropertyOperation op;
        while (!q.isEmpty()) {
            op = q.poll();
            keyChecked = true;
            // Keys are checked in this order: null or empty is rejected, '-' is replaced with '_',
            // a key over 50 characters is rejected, and then any character outside lowercase
            // letters, digits, '_' and ':' is rejected. For example, "user-Age" becomes "user_Age"
            // and is then rejected for the capital A.
            if (CommonUtils.isNullOrEmpty(op.key)) {
                this.logger.warn(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", op.key));

                keyChecked = false;
            }

            if (keyChecked) {
                if (op.key.contains("-")) {
                    this.logger.warn(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", op.key));
                    op.key = op.key.replace('-', '_');
                }
                // The length check comes after the replacement, which keeps the length the same. A
                // 50-character key passes; a 51-character key fails.
                if (op.key.length() > 50) {
                    this.logger.warn(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", op.key));

                    keyChecked = false;
                }

                if (keyChecked) {
                    if (!Pattern.matches("^[a-z0-9_:]*$", op.key)) {
                        this.logger.warn(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", op.key));

                        keyChecked = false;
                    }
                    if (keyChecked) {
                        switch (op.type) {
                            case ActionCheck.PropertyAction.SET:
                                // A SET with an equal value counts as no change. Values restored
                                // from JSON may differ in type from the new value, for example
                                // Integer 1 against Long 1, and then count as a change.
                                if (!(properties.containsKey(op.key) && properties.get(op.key).equals(op.value))) {
                                    properties.put(op.key, op.value);
                                    updated = true;
                                }
                                break;
                            case ActionCheck.PropertyAction.REMOVE:
                                // Removing an absent key changes nothing and leaves updated as it
                                // was.
                                if (properties.containsKey(op.key)) {
                                    properties.remove(op.key);
                                    updated = true;
                                }
                                break;
                        }
                    }
                }
            }

            // Key checking function ENDS -> apply update to store
            try {
                // This write runs for every operation, rejected ones included, so storage is
                // rewritten once per queued item. A JSON failure is logged and the loop continues.
                storage.putValue("LAST_USER_PROPERTY", getSnapshot().getJson().toString());
            } catch (JSONException e) {
                logger.error(e.toString());
            }
        }
        if (updated) {
            // At most one new random id is written per call, however many operations changed the
            // map.
            this.registry.put(new DataEntry(DataKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, UserPropertyStore.class.getName(), true));
        }
        return updated;
    }

    /**
     * Reads the live map, so it reflects changes at once, including changes whose JSON write
     * failed.
     */
    public final Object getProperty(String key) {
        return properties.get(key);
    }
}
