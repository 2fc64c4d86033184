/*
 * Moves V1 SDK data into the current registry and event pipeline. migrate returns false when the
 * legacy tables are gone. Otherwise, unless the registry already marks migration as done, it
 * copies identifiers, push flags and the stored user profile, then sets that mark. Every run with
 * tables present then loads the V1 events, queues and dispatches them through EventSender,
 * persists the registry and drops both V1 tables. The mark is checked separately from the tables,
 * so a run that stops before the drop repeats only the event step next time.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.SdkConfig;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyMigrator {
    private EventSender eventSender;
    public LegacyDatabase legacyDatabase;
    private DataRegistry storage;
    private UserPropertyStore userProperties;

    public LegacyMigrator(DataRegistry storage, UserPropertyStore userProperties, LegacyDatabase legacyDatabase, EventSender eventSender) {
        this.storage = storage;
        this.userProperties = userProperties;
        this.legacyDatabase = legacyDatabase;
        this.eventSender = eventSender;
    }

    public final boolean migrate() {
        if (!this.legacyDatabase.hasLegacyTables()) {
            return false;
        }
        if (!this.storage.getBoolean(DataKey.BOOLEAN_IS_MIGRATED)) {
            AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
            // Values read from V1's string_store; a missing key reads as null.
            String v2Uuid = this.legacyDatabase.getStringValue("uuid");
            String v2FirstOpenId = this.legacyDatabase.getStringValue("last_firstopen_id");
            String v2DeeplinkId = this.legacyDatabase.getStringValue("last_deeplink_id");
            String v2OpenId = this.legacyDatabase.getStringValue("last_open_id");
            String v2DailyFirstOpenPrevDate = this.legacyDatabase.getStringValue("daily_first_open_prev_date");
            String v2RegistrationId = this.legacyDatabase.getStringValue("registration_id");
            // Boolean.parseBoolean gives false for null or for anything other than "true" in any
            // letter case, so a missing V1 flag migrates as false.
            boolean v2IsPushEnable = Boolean.parseBoolean(this.legacyDatabase.getStringValue("push_enable"));
            boolean v2IsPushEnableOs = Boolean.parseBoolean(this.legacyDatabase.getStringValue("push_enable_os"));
            String userProfile = this.legacyDatabase.getStringValue("abx:userProfile");
            // Current registry values, read before any write, decide which V1 values get copied.
            String currentUuid = this.storage.getString(DataKey.STRING_UUID, null);
            String currentFirstOpenId = this.storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
            String currentDeeplinkId = this.storage.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
            String currentOpenId = this.storage.getString(DataKey.STRING_LAST_OPEN_ID, null);
            String currentDailyFirstOpenPrevDate = this.storage.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            String currentRegistrationId = this.storage.getString(DataKey.STRING_REGISTRATION_ID, null);
            // Nullable reads tell an unset flag apart from a stored false, so only unset flags
            // take the V1 value.
            Boolean v3IsPushEnable = this.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE);
            Boolean v3IsPushEnableOs = this.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
            // uuid is overwritten with the V1 value, unless V1 has none and the current store has
            // one. The keys below are copied only when the current store has none.
            if (v2Uuid != null || currentUuid == null) {
                this.storage.put(new DataEntry(DataKey.STRING_UUID, v2Uuid, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated uuid = " + String.valueOf(v2Uuid), true);
            }
            if (currentFirstOpenId == null) {
                this.storage.put(new DataEntry(DataKey.STRING_LAST_FIRSTOPEN_ID, v2FirstOpenId, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated last_firstopen_id = " + String.valueOf(v2FirstOpenId), true);
            }
            if (currentDeeplinkId == null) {
                this.storage.put(new DataEntry(DataKey.STRING_LAST_DEEPLINK_ID, v2DeeplinkId, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated last_deeplink_id = " + String.valueOf(v2DeeplinkId), true);
            }
            if (currentOpenId == null) {
                this.storage.put(new DataEntry(DataKey.STRING_LAST_OPEN_ID, v2OpenId, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated last_open_id = " + String.valueOf(v2OpenId), true);
            }
            if (currentDailyFirstOpenPrevDate == null) {
                this.storage.put(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, v2DailyFirstOpenPrevDate, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated daily_first_open_prev_date = " + String.valueOf(v2DailyFirstOpenPrevDate), true);
            }
            if (currentRegistrationId == null) {
                this.storage.put(new DataEntry(DataKey.STRING_REGISTRATION_ID, v2RegistrationId, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated registration_id = " + String.valueOf(v2RegistrationId), true);
            }
            if (v3IsPushEnable == null) {
                this.storage.put(new DataEntry(DataKey.BOOLEAN_IS_PUSH_ENABLE, v2IsPushEnable, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated is_push_enable = " + v2IsPushEnable, true);
            }
            if (v3IsPushEnableOs == null) {
                this.storage.put(new DataEntry(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, v2IsPushEnableOs, 5, LegacyMigrator.class.getName(), true));
                AbxLog.d("Migrated is_push_enable_os = " + v2IsPushEnableOs, true);
            }
            // The V1 profile is merged only when the current profile is empty or has the same
            // user_id; a different user's profile is left out.
            if (!(userProfile == null || userProfile.equals(""))) {
                try {
                    EventProperties prevProperty = this.userProperties.getSnapshot();
                    JSONObject userPropertyJson = new JSONObject(userProfile);
                    if (prevProperty.properties.isEmpty()) {
                        setUserProperties(userPropertyJson);
                        String userSnapshotId = this.legacyDatabase.getStringValue("user_snapshot_id");
                        // The V1 snapshot id is copied only here, where the stored properties came
                        // wholly from V1.
                        this.storage.put(new DataEntry(DataKey.STRING_USER_SNAPSHOT_ID, userSnapshotId, 5, getClass().getName(), true));
                    } else {
                        // Stored values carry a type prefix. Example: "string:u42" becomes "u42"
                        // and matches a V1 user_id of "u42".
                        String prevUserId = prevProperty.properties.containsKey("user_id") ? (String) prevProperty.properties.get("user_id") : null;
                        if (prevUserId != null) {
                            prevUserId = prevUserId.replace("string:", "");
                        }
                        String userId = userPropertyJson.has("user_id") ? userPropertyJson.getString("user_id") : null;
                        if (prevUserId != null && prevUserId.equals(userId)) {
                            addNewUserProperties(userPropertyJson);
                        }
                    }
                } catch (JSONException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                // Logged whether or not the merge changed anything, pretty-printed with a 4-space
                // indent.
                EventProperties props = this.userProperties.getSnapshot();
                try {
                    AbxLog.d("UserProperties after migration = " + props.getJson().toString(4), true);
                } catch (JSONException e2) {
                    AbxLog.e(Arrays.toString(e2.getStackTrace()), true);
                }
            }
            // Set even when the profile merge threw, so later runs skip all the copying above.
            this.storage.put(new DataEntry(DataKey.BOOLEAN_IS_MIGRATED, true, 5, LegacyMigrator.class.getName(), true));
        }
        AbxLog.d("V1 event migration is available. Start migrating!", true);
        // Events are handed to EventSender and dispatched before the tables are dropped, so the
        // rows are deleted only after EventSender has them.
        DataResponse v1Events = this.legacyDatabase.loadEvents();
        this.eventSender.addEvents(v1Events);
        this.eventSender.dispatch();
        // Writes this run's registry changes before the V1 tables are removed.
        this.storage.persist();
        if (legacyDatabase.db != null) {
            legacyDatabase.db.execSQL("DROP TABLE IF EXISTS string_store");
            legacyDatabase.db.execSQL("DROP TABLE IF EXISTS events");
            // Re-checks sqlite_master so a failed drop gets logged; the method still returns true.
            if (legacyDatabase.hasLegacyTables()) {
                AbxLog.e("V1 Database is not deleted!", true);
            } else {
                AbxLog.d("V1 Database is deleted!", true);
            }
        }
        return true;
    }

    /**
     * Called only when the store is empty, so it writes V1 keys in iteration order until
     * maxPropertyKeys is reached. Example: with a limit of 100 and 120 V1 keys, the first 100 are
     * kept, and all of them land in one applyChanges call.
     */
    private void setUserProperties(JSONObject userProperties) {
        try {
            ActionCheck actionCheck = new ActionCheck();
            EventProperties snapshot = this.userProperties.getSnapshot();
            JSONObject userPropertiesWrapper = CommonUtils.parseValueWithDataType(CommonUtils.truncate(userProperties), CommonUtils.FixType.PREFIX);
            Iterator<String> keys = userPropertiesWrapper.keys();
            int currentSize = snapshot.properties.size();
            while (keys.hasNext()) {
                String k = keys.next();
                if (currentSize >= SdkConfig.Instance.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkConfig.Instance.getInstance().maxPropertyKeys, true);
                    break;
                }
                actionCheck.put(k, userPropertiesWrapper.get(k));
                currentSize++;
            }
            // A JSONException thrown earlier skips this call, so nothing from the profile is
            // applied.
            this.userProperties.applyChanges(actionCheck);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Adds only keys the store lacks, so existing values win, and keys already present do not
     * count toward the limit. Example: with 98 stored keys, a limit of 100 and three new V1 keys,
     * the first two new keys in iteration order are added.
     */
    private void addNewUserProperties(JSONObject userProperties) {
        try {
            ActionCheck actionCheck = new ActionCheck();
            EventProperties snapshot = this.userProperties.getSnapshot();
            JSONObject userPropertiesWrapper = CommonUtils.parseValueWithDataType(CommonUtils.truncate(userProperties), CommonUtils.FixType.PREFIX);
            Iterator<String> keys = userPropertiesWrapper.keys();
            int currentSize = snapshot.properties.size();
            while (keys.hasNext()) {
                String k = keys.next();
                if (currentSize >= SdkConfig.Instance.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkConfig.Instance.getInstance().maxPropertyKeys, true);
                    break;
                } else if (!snapshot.properties.containsKey(k)) {
                    actionCheck.put(k, userPropertiesWrapper.get(k));
                    currentSize++;
                }
            }
            this.userProperties.applyChanges(actionCheck);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
