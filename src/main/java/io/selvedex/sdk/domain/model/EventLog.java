/*
 * Represents one tracked event (chain ids, session timing, parameters, location and user snapshot)
 * and converts it both ways: fromJson rebuilds it from the same keys getJson writes. getJson
 * writes "param" and "location" as JSONObject.NULL when they are absent, and writes empty objects
 * for missing user properties or ci. fromJson isolates parsing failures in the two nested objects,
 * so a bad "location" or "param" only leaves that one field null.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventLog implements IDataModel {
    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    /**
     * May be null; getJson then writes JSONObject.NULL under "param", which fromJson reads back as
     * null.
     */
    public final Map<String, Object> params;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final GeoLocation location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject ci;

    /**
     * lat and lng are boxed so they can be absent. getJson puts them through put(String, Object),
     * which drops the key of a null coordinate.
     */
    public static final class GeoLocation {
        public final String lwid;
        public final Double lat;
        public final Double lng;

        public GeoLocation(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public EventLog(String lastFirstopenId, String lastDeeplinkId, String lastOpenId, String prevId, String eventDatetime, String group, String eventName, Map<String, Object> params, long sessionInterval, long sessionLength, String logId, String sessionId, GeoLocation location, String userSnapshotId, JSONObject userProperties, JSONObject ci) {
        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.params = params;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.ci = ci;
    }

    public static EventLog fromJson(JSONObject json) {
        GeoLocation geo = null;
        Map<String, Object> params = null;

        // A "location" stored as JSONObject.NULL fails the instanceof test, leaving geo null with
        // nothing logged.
        try {
            // get throws when "location" is absent, so a missing key is logged and geo stays null.
            // A missing lat or lng, which getJson drops when null, is read back as null.
            if (json.get("location") instanceof JSONObject) {
                // getString throws if "lwid" is missing, so the catch logs it and geo stays null;
                // getJson only writes location objects that have lwid.
                geo = new GeoLocation(
                    CommonUtils.convertNullStringToNull(json.getJSONObject("location").getString("lwid")),
                    json.getJSONObject("location").isNull("lat") ? null : json.getJSONObject("location").getDouble("lat"),
                    json.getJSONObject("location").isNull("lng") ? null : json.getJSONObject("location").getDouble("lng")
                );
            }
        } catch (JSONException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }

        try {
            // This try is separate from the location one, so a failure there does not skip params;
            // JSONObject.NULL fails the instanceof test and leaves params null.
            if (json.get("param") instanceof JSONObject) {
                params = CommonUtils.getMapFromJSONObject(json.getJSONObject("param"));
            }
        } catch (JSONException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }

        // optString gives "" and optLong gives 0 for a missing key, and optJSONObject gives null
        // for a missing or non-object value, so none of these reads throw.
        return new EventLog(
            CommonUtils.convertNullStringToNull(json.optString("last_firstopen_id")),
            CommonUtils.convertNullStringToNull(json.optString("last_deeplink_id")),
            CommonUtils.convertNullStringToNull(json.optString("last_open_id")),
            CommonUtils.convertNullStringToNull(json.optString("prev_id")),
            CommonUtils.convertNullStringToNull(json.optString("event_datetime")),
            CommonUtils.convertNullStringToNull(json.optString("group")),
            CommonUtils.convertNullStringToNull(json.optString("event_name")),
            params,
            json.optLong("session_interval"),
            json.optLong("session_length"),
            CommonUtils.convertNullStringToNull(json.optString("log_id")),
            CommonUtils.convertNullStringToNull(json.optString("session_id")),
            geo,
            CommonUtils.convertNullStringToNull(json.optString("user_snapshot_id")),
            json.optJSONObject("user_properties"),
            json.optJSONObject("ci")
        );
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();

            // lastFirstopenId, lastOpenId, eventDatetime, group, eventName and logId are put
            // directly, so a null one drops its key. lastDeeplinkId, prevId, sessionId and
            // userSnapshotId pass through ComponentUtils.toJsonValue first.
            json.put("last_firstopen_id", this.lastFirstopenId);
            json.put("last_deeplink_id", ComponentUtils.toJsonValue(this.lastDeeplinkId));
            json.put("last_open_id", this.lastOpenId);
            json.put("prev_id", ComponentUtils.toJsonValue(this.prevId));
            json.put("event_datetime", this.eventDatetime);
            json.put("group", this.group);
            json.put("event_name", this.eventName);


            // Starts as JSONObject.NULL so "param" is always written; e.g. params {a=1} gives
            // "param": {"a":1}, and null params gives "param": null.
            Object paramObj = JSONObject.NULL;
            if (this.params != null) {
                JSONObject param = new JSONObject();
                // Copies entries one by one; a null map value removes that key, so it is absent
                // from "param" rather than stored as null.
                for (String key : this.params.keySet()) {
                    param.put(key, this.params.get(key));
                }
                paramObj = param;
            }
            json.put("param", paramObj);

            json.put("session_interval", this.sessionInterval);
            json.put("session_length", this.sessionLength);
            json.put("log_id", this.logId);
            json.put("session_id", ComponentUtils.toJsonValue(this.sessionId));


            // Stays JSONObject.NULL unless location and its lwid are both non-null; e.g.
            // GeoLocation(null, 37.5, 127.0) writes "location": null and loses the coordinates.
            Object locationObj = JSONObject.NULL;

            if (this.location != null) {
                JSONObject location = new JSONObject();

                String lwidLocation = this.location.lwid;
                if (lwidLocation != null) {
                    location.put("lwid", lwidLocation);
                    location.put("lat", this.location.lat);
                    location.put("lng", this.location.lng);
                    locationObj = location;
                }
            }

            json.put("location", locationObj);
            json.put("user_snapshot_id", ComponentUtils.toJsonValue(this.userSnapshotId));
            // Null user properties or ci become empty objects, so fromJson's optJSONObject reads
            // {} back rather than null.
            json.put("user_properties", this.userProperties == null ? new JSONObject() : this.userProperties);
            json.put("ci", this.ci == null ? new JSONObject() : this.ci);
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
