/*
 * Gives the rest of the SDK Result-wrapped access to the action history table held by
 * ActionHistoryDbHelper. Each read and delete turns any exception into the SQLITE_QUERY_ERROR
 * result instead of throwing, and successful calls return Success with the data or an empty value.
 * saveActionHistories stores items from a JSON array one by one and marks each as server-synced.
 * The delete methods pick rows by that synced flag and by timestamp.
 */
package io.selvedex.sdk.history;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Maybe;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionHistoryRepository {

    public ActionHistoryDbHelper dbHelper;
    @SuppressWarnings("FieldCanBeLocal")
    private DataRegistry registry;

    /**
     * The helper is built here, but the database itself opens only when a query or write first
     * asks for it.
     */
    public ActionHistoryRepository(Context context, DataRegistry registry) {
        this.context = context;
        this.registry = registry;
        dbHelper = new ActionHistoryDbHelper(context);
    }

    public Context context;

    /**
     * Supplier for orElseGet in saveActionHistories, so missing contents are stored as an empty
     * string.
     */
    private static String emptyString() {
        return "";
    }

    public Result<List<ActionHistory>> getActionHistory(int offset, int limit, List<String> actionTypes) {
        try {
            List<ActionHistory> histories = dbHelper.queryActionHistory(offset, limit, actionTypes);
            return Success.of(histories);
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public Result<List<ActionHistory>> getActionHistoryByTypes(List<String> actionTypes) {
        try{
            List<ActionHistory> histories = dbHelper.queryActionHistoryByTypes(actionTypes);
            return Success.of(histories);
        }catch (Exception e){
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public Result<Long> getLastServerTimeStamp() {
        try {
            long timeStamp = dbHelper.queryLastServerTimeStamp();
            return Success.of(timeStamp);
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    /**
     * Items are inserted independently: a bad item or failed insert sets the error result, but the
     * loop carries on. Example: with three items where the second fails, the first and third are
     * saved and SQLITE_QUERY_ERROR is returned.
     */
    public Result<Empty> saveActionHistories(JSONArray jsonArray) {
        Result<Empty> problem = Success.empty();
        if (jsonArray == null)
            return ActionHistoryError.NO_JSON_VALUE_ERROR.getError();
        for (int i = 0; i < jsonArray.length();i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                // The opt getters turn missing strings into empty strings and missing numbers into
                // 0. contents is stored as its JSON text, or as an empty string when it is absent
                // or not an object. Every item is saved with IsServerSynced true.
                dbHelper.insertActionHistory(
                        json.optString("id"),
                        json.optString("type"),
                        Maybe.ofNullable(json.optJSONObject("contents")).map(JSONObject::toString).orElseGet(ActionHistoryRepository::emptyString),
                        json.optLong("timestamp"),
                        json.optString("campaign_id"),
                        json.optInt("campaign_revision_no"),
                        json.optString("step_id"),
                        json.optString("cycle_time"),
                        json.optString("action_group"),
                        true,
                        json.optBoolean("is_read"));
            } catch (Exception e) {
                problem = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
            }
        }
        return problem;
    }

    public Result<Empty> deleteActionHistory(String historyId, long timeStamp) {
        try {
            // The id is bound as an argument and the timestamp is concatenated as a number. Only a
            // synced row matching both is removed, and finding no match still returns success.
            int deletedRowCount = dbHelper.getWritableDatabase().delete("ActionHistory", "HistoryId = ? AND TimeStamp = " + timeStamp + " AND IsServerSynced = " + 1, new String[]{String.valueOf(historyId)});
            AbxLog.d("deleteActionHistory: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public Result<Empty> deleteOutdatedPushData(long timeStamp) {
        try {
            // Removes unsynced rows strictly older than timeStamp; a row at exactly timeStamp is
            // kept.
            int deletedRowCount = dbHelper.getWritableDatabase().delete("ActionHistory", "IsServerSynced = " + 0 + " AND TimeStamp < " + timeStamp, null);
            AbxLog.d("deleteOutdatedPushData: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public Result<Empty> clearAllActionHistory() {
        try {
            // A where clause of "1" matches every row and still lets delete return the number of
            // rows removed.
            int deletedRowCount = dbHelper.getWritableDatabase().delete("ActionHistory", "1", null);
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public Result<Empty> clearSyncedActionHistory() {
        try {
            // Unsynced rows are left in place.
            int deletedRowCount = dbHelper.getWritableDatabase().delete("ActionHistory", "IsServerSynced = 1", null);
            AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

}
