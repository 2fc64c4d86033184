/*
 * Stores action history rows in a local SQLite table and reads them back as ActionHistory objects.
 * SQLiteOpenHelper opens the database on the first getReadableDatabase or getWritableDatabase call
 * and runs onCreate when the database is new. Rows are keyed by a unique HistoryId, so
 * insertActionHistory replaces an earlier row with the same id. The two list queries build an IN
 * list of quoted action types and map columns back by name. queryLastServerTimeStamp returns the
 * newest timestamp among rows marked as server-synced.
 */
package io.selvedex.sdk.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public final class ActionHistoryDbHelper extends SQLiteOpenHelper {
    private ConstructorToken constructorToken;

    public ActionHistoryDbHelper(Context context) {
        // Schema version 1 is passed to the base helper; raising it makes the helper call
        // onUpgrade, which drops and recreates the table.
        super(context, "ActionHistory.db", null, 1);
        constructorToken = new ConstructorToken();
    }

    /**
     * Its constructor is private, so only this enclosing class can create one.
     */
    static final class ConstructorToken {
        private ConstructorToken(){}
    }

    /**
     * MAX without GROUP BY yields exactly one row even when no row matches, holding NULL in that
     * case, so the cursor has a first row to read; a null cursor falls back to 0.
     */
    public long queryLastServerTimeStamp() {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT MAX(TimeStamp) FROM ActionHistory WHERE IsServerSynced = 1";
        AbxLog.d("getLastServerTimeStampQuery: ".concat(query), true);

        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns at most limit rows of any of the given types, skipping the first offset rows; no
     * ORDER BY is given, so the order is whatever SQLite returns.
     */
    public List<ActionHistory> queryActionHistory(int offset, int limit, List<String> actionTypes) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder actionTypeQuery = new StringBuilder();
        List<ActionHistory> actionHistoryList = new ArrayList<ActionHistory>();

        // Each type becomes a quoted literal: ["push", "it's"] gives 'push', 'it''s'. A null
        // element becomes the literal 'null' through String.valueOf.
        for (int i = 0; i< actionTypes.size(); i++){
            String actionType = actionTypes.get(i);
            // Quotes are doubled so the value stays inside its SQL string literal
            actionTypeQuery.append("'").append(String.valueOf(actionType).replace("'", "''")).append("'");
            // The separator goes between items only, so one type yields a single literal with no
            // trailing comma, and an empty list leaves the parentheses empty.
            if(i < actionTypes.size() - 1){
                actionTypeQuery.append(", ");
            }
        }
        // limit and offset are ints, so concatenating them adds only digits and possibly a minus
        // sign.
        String query = "SELECT * FROM ActionHistory WHERE ActionType IN (" + actionTypeQuery.toString() + ") LIMIT " + limit
                + " OFFSET " + offset;
        AbxLog.d("getActionHistoryQuery: " + query, true);

        // try-with-resources closes the cursor even if a column read throws.
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                // Only HistoryId, ActionType, Contents, TimeStamp, GroupCode and the two flags are
                // mapped; CampaignId, StepId and the other stored columns are not read here. The
                // flags are compared to 1 to become booleans.
                ActionHistory currentAction = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );
                actionHistoryList.add(currentAction);
            }
        }

        return actionHistoryList;
    }

    /**
     * Same mapping as queryActionHistory but without LIMIT or OFFSET, so every row of the given
     * types is returned.
     */
    public List<ActionHistory> queryActionHistoryByTypes(List<String> actionTypes){
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder actionTypeQuery = new StringBuilder();
        List<ActionHistory> actionHistoryList = new ArrayList<>();

        for (int i = 0; i < actionTypes.size(); i++){
            String actionType = actionTypes.get(i);
            // Quotes are doubled so the value stays inside its SQL string literal
            actionTypeQuery.append("'").append(String.valueOf(actionType).replace("'", "''")).append("'");
            if(i < actionTypes.size()-1){
                actionTypeQuery.append(", ");
            }
        }
        String query = "SELECT * FROM ActionHistory WHERE ActionType IN (" + actionTypeQuery.toString() +")";
        AbxLog.d("getActionHistoryQuery: " + query, true);

        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                ActionHistory currentAction = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );
                actionHistoryList.add(currentAction);
            }
        }
        return actionHistoryList;
    }

    /**
     * CONFLICT_REPLACE means a row with the same HistoryId is removed and replaced by this one
     * instead of the insert failing on the UNIQUE constraint.
     */
    public void insertActionHistory(String historyId,
                                   String type,
                                   String contents,
                                   long timeStamp,
                                   String campaignId,
                                   int campaignRevisionNo,
                                   String stepId,
                                   String cycleTime,
                                   String actionGroup,
                                   boolean isServerSynced,
                                   boolean isRead) throws Exception
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("HistoryId", historyId);
        values.put("ActionType", type);
        values.put("Contents", contents);
        values.put("TimeStamp", timeStamp);
        values.put("CampaignId", campaignId);
        values.put("CampaignRevisionNO", campaignRevisionNo);
        values.put("StepId", stepId);
        values.put("CycleTime", cycleTime);
        values.put("GroupCode", actionGroup);
        // Booleans are stored as 1 or 0, which the == 1 checks in the queries turn back into
        // booleans.
        values.put("IsServerSynced", isServerSynced);
        values.put("IsRead", isRead);

        long newRowId = db.insertWithOnConflict("ActionHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict reports failure as -1; it is turned into an exception so callers
        // can count the item as failed.
        if (newRowId == -1){
            AbxLog.d("Insert to ActionHistoryTable fail", true);
            throw new Exception("Insert to ActionHistoryTable fail");
        } else {
            AbxLog.d("Insert Success, newRowId in ActionHistoryTable : " + newRowId, true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // HistoryId is the only constrained column, and its UNIQUE index is what the replace in
        // insertActionHistory keys on. The two flags default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (" +
                "HistoryId TEXT UNIQUE, " +
                "ActionType TEXT ," +
                "TimeStamp INT, " +
                "StepId TEXT, " +
                "CycleTime TEXT, " +
                "Contents TEXT, " +
                "CampaignRevisionNO INT, " +
                "CampaignId TEXT, " +
                "GroupCode TEXT, " +
                "IsServerSynced INT DEFAULT 0, " +
                "IsRead INT DEFAULT 0)");
        AbxLog.d("ActionHistory Database onCreate", true);
    }

    /**
     * Overriding replaces the base helper's default downgrade handling, which throws; the existing
     * table is left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row and rebuilds an empty table through onCreate.
        db.execSQL("DROP TABLE IF EXISTS ActionHistory");
        onCreate(db);
        AbxLog.d("ActionHistory Database onUpgrade", true);
    }
}
