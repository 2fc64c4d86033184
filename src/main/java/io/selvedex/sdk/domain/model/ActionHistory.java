package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/**
 * One action-history entry, as stored locally and as the server lists it.
 */
public final class ActionHistory {
    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timeStamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timeStamp, String groupCode,
            boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timeStamp = timeStamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /**
     * Reads one element of a server "histories" array, with the field names that
     * ActionHistoryRepository.saveActionHistories stores.
     */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        JSONObject contents = json.optJSONObject("contents");
        return new ActionHistory(json.optString("id"), json.optString("type"),
                contents == null ? "" : contents.toString(), json.optLong("timestamp"),
                json.optString("action_group"), isServerSynced, json.optBoolean("is_read"));
    }
}
