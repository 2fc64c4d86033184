/*
 * Builds an action-history query. getPath returns one fixed endpoint constant, and getJson nests
 * the filter values under "condition" next to a "common" block from CommonInfo.getJson. All fields
 * are final and set once, so each getJson call builds a fresh JSON object from the same values.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionHistoryRequest implements ApiRequest {
    private final CommonInfo common;
    private final List<String> actionTypes;
    private final int skip;
    private final int limit;
    private final long fromTimestamp;
    private final long toTimestamp;
    private final boolean ascending;
    private final String userId;

    public ActionHistoryRequest(CommonInfo common, List<String> actionTypes, int skip, int limit, long fromTimestamp, String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
        // The only constructor fixes to_timestamp at 0 and ascending at false, so every body built
        // here carries those two values.
        this.toTimestamp = 0L;
        this.ascending = false;
        this.userId = userId;
    }

    @Override
    public final String getPath() {
        return ApiEndpoints.ACTION_HISTORY_QUERY_PATH;
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            JSONObject condition = new JSONObject();
            // Chaining works because put returns the same object. put with a null value removes
            // the key, so a null userId leaves "user_id" out of the condition.
            condition.put("action_type", new JSONArray(this.actionTypes))
                    .put("skip", this.skip)
                    .put("limit", this.limit)
                    .put("from_timestamp", this.fromTimestamp)
                    .put("to_timestamp", this.toTimestamp)
                    .put("ascending", this.ascending)
                    .put("user_id", this.userId);
            json.put("condition", condition);
            json.put("common", this.common.getJson());
            return json;
        } catch (JSONException exception) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // original JSONException reaches the caller without being wrapped.
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
