/*
 * Builds an action-history request whose details live in the path. getPath fills one of two
 * templates with identifier and appKey, chosen by id type, then appends the action and timestamp
 * when an action is set. The body carries only the common block.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionRequest implements ApiRequest {
    private final ActionHistoryIdType idType;
    private final String identifier;
    private final String appKey;
    private final String action;
    private final long timestamp;
    private final CommonInfo common;

    public ActionRequest(ActionHistoryIdType idType, String identifier, String appKey, String action, long timestamp, CommonInfo common) {
        this.idType = idType;
        this.identifier = identifier;
        this.appKey = appKey;
        this.action = action;
        this.timestamp = timestamp;
        this.common = common;
    }

    @Override
    public final String getPath() {
        StringBuilder path = new StringBuilder();
        // Any other idType, null included, adds no prefix, so the path then holds only the action
        // part or is empty.
        if (this.idType == ActionHistoryIdType.ADID) {
            path.append(String.format(ApiEndpoints.ADID_ACTION_HISTORY_PATH, this.identifier, this.appKey));
        } else if (this.idType == ActionHistoryIdType.USER_ID) {
            path.append(String.format(ApiEndpoints.USER_ID_ACTION_HISTORY_PATH, this.identifier, this.appKey));
        }
        // A null action drops the timestamp too; e.g. action "open" at timestamp 1700 appends
        // "/open/1700" after the formatted prefix.
        if (this.action != null) {
            path.append("/");
            path.append(this.action);
            path.append("/");
            path.append(this.timestamp);
        }
        return path.toString();
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("common", this.common.getJson());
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
