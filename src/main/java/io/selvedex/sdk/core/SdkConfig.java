package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK-wide settings, reached through Instance.getInstance(). The app config that the server
 * serves for the app key is one flat JSON object; every field is optional and an absent one
 * leaves the stored value as it was:
 * <pre>
 * {"in_app_message_active": 1,             LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE (1 = on)
 *  "sk_ip_port": "12700000000104200",      STRING_S3_CONFIG_SK_IP_PORT (ping target)
 *  "sk_ping_period_second": 300,           INT_S3_CONFIG_SK_PING_PERIOD_SECOND
 *  "sk_ping_version": 1,                   INT_S3_CONFIG_SK_PING_VERSION
 *  "blocked_events": ["custom:test"],      STRING_S3_CONFIG_BLOCKED_EVENTS ("group:name")
 *  "pause": 0,                             LONG_S3_CONFIG_SELVEDEX_PAUSE (1 = pause)
 *  "all_stop": 0}                          LONG_S3_CONFIG_SELVEDEX_ALL_STOP (1 = stop)
 * </pre>
 */
public final class SdkConfig {
    /**
     * Document field and registry key, in the order they are stored. Pause and all-stop come
     * last because their listeners may disable the SDK.
     */
    private static final Object[][] FIELDS = {
            {"in_app_message_active", DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE},
            {"sk_ip_port", DataKey.STRING_S3_CONFIG_SK_IP_PORT},
            {"sk_ping_period_second", DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND},
            {"sk_ping_version", DataKey.INT_S3_CONFIG_SK_PING_VERSION},
            {"blocked_events", DataKey.STRING_S3_CONFIG_BLOCKED_EVENTS},
            {"pause", DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE},
            {"all_stop", DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP}};

    /**
     * The most user properties kept at once.
     */
    public int maxPropertyKeys = 100;

    /**
     * The applied block list, as "group:name".
     */
    private volatile Set<String> blockedEvents = new HashSet<>();

    private SdkConfig() {}

    /**
     * Stores the fields of an app config document in the registry and persists it. A body that
     * is not a JSON object is logged and stores nothing.
     */
    public void saveConfig(String json, DataRegistry registry) {
        try {
            JSONObject config = new JSONObject(json);
            for (Object[] field : FIELDS) {
                if (config.has((String) field[0])) {
                    registry.put(new DataEntry((DataKey) field[1], config.get((String) field[0]), 5,
                            SdkConfig.class.getName(), true));
                }
            }
            registry.persist();
        } catch (JSONException e) {
            AbxLog.w("App config is not a JSON object: " + json, true);
        }
    }

    /**
     * Takes the stored block list into use.
     */
    public void applyConfig(DataRegistry registry) {
        Set<String> blocked = new HashSet<>();
        try {
            JSONArray names = new JSONArray(registry.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVENTS, "[]"));
            for (int i = 0; i < names.length(); i++) {
                blocked.add(names.getString(i));
            }
        } catch (JSONException e) {
            AbxLog.w("Blocked events are not a JSON array", true);
        }
        blockedEvents = blocked;
    }

    public boolean isBlockedEvent(String eventName, String group) {
        return blockedEvents.contains(group + ":" + eventName);
    }

    public static final class Instance {
        private static final SdkConfig INSTANCE = new SdkConfig();

        public static SdkConfig getInstance() {
            return INSTANCE;
        }
    }
}
