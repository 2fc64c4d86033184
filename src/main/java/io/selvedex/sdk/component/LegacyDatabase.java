/*
 * Reads a leftover V1 SQLite file without creating or changing its schema. The open-helper
 * callbacks are empty, so a missing file opens as an empty version-1 database with no tables.
 * Callers check hasLegacyTables, read values from string_store, and load queued events from the
 * events table. The events' JSON is rewritten from V1 type suffixes to type prefixes before it
 * becomes EventLog objects. If opening fails, db stays null and each reader returns null, false or
 * an empty result instead of throwing.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyDatabase extends SQLiteOpenHelper {
    /**
     * Package-visible so LegacyMigrator can drop the V1 tables through it; null when opening
     * failed.
     */
    SQLiteDatabase db;

    private LegacyDatabase(Context context, String name) {
        super(context, name, null, 1);
        try {
            // getReadableDatabase normally returns a writable handle and falls back to read-only
            // only when a writable open fails.
            this.db = getReadableDatabase();
        } catch (Exception e) {
            this.db = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Left empty so opening never creates tables; hasLegacyTables reports whether V1 data exists.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overridden because the default implementation throws when the file's version is above 1;
     * doing nothing lets such a file still be read.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase database, int version, int newVersion) {
    }

    private static Cursor queryTable(SQLiteDatabase db, String tableName, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(tableName, columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    public static LegacyDatabase open(Context context) {
        return new LegacyDatabase(context, "abrix.v2.sql");
    }

    /**
     * Returns the value column of the first row whose key matches. It returns null when the
     * database is missing, no row matches or the query fails, and it logs failures as warnings.
     */
    private Object getRawValue(String tableName, String key) {
        if (this.db == null) {
            return null;
        }
        String val = null;
        try {
            try (Cursor c = queryTable(this.db, tableName, new String[]{"key", "value"}, "key = ?", new String[]{key}, null)) {
                if (c.moveToFirst()) {
                    val = c.getString(1);
                }
            }
            return val;
        } catch (SQLiteException sqle) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, sqle.getMessage()), true);
            return val;
        } catch (StackOverflowError sof) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, sof.getMessage()), true);
            return val;
        } catch (RuntimeException rex) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, rex.getMessage()), true);
            return val;
        }
    }

    public final String getStringValue(String key) {
        return (String) getRawValue("string_store", key);
    }

    public final boolean hasLegacyTables() {
        boolean hasTables = false;
        if (this.db == null) {
            return false;
        }
        // Two sqlite_master lookups; the result is true if either V1 table exists, so a database
        // with only one table left still counts.
        try (Cursor stringStoreCursor = this.db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null);
             Cursor eventsCursor = this.db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null)) {
            if (!(stringStoreCursor == null || eventsCursor == null)) {
                if (stringStoreCursor.getCount() > 0 || eventsCursor.getCount() > 0) {
                    hasTables = true;
                }
                return hasTables;
            }
        }
        return false;
    }

    public final DataResponse loadEvents() {
        Queue<EventLog> events = new ConcurrentLinkedQueue<>();
        if (this.db == null) {
            return new DataResponse(events);
        }
        // Rows are read oldest id first, and rows whose data is empty are skipped.
        try (Cursor c = queryTable(this.db, "events", new String[]{"id", "data"}, null, null, "id ASC")) {
            while (c.moveToNext()) {
                String data = c.getString(1);
                if (!CommonUtils.isNullOrEmpty(data)) {
                    events.offer(EventLog.fromJson(stripTypeSuffixes(new JSONObject(data))));
                }
            }
        } catch (JSONException jsonEx) {
            AbxLog.e(Arrays.toString(jsonEx.getStackTrace()), true);
        } catch (SQLiteException sqle) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", sqle.getMessage()), true);
        } catch (StackOverflowError sof) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", sof.getMessage()), true);
        } catch (RuntimeException rex) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", rex.getMessage()), true);
        }
        return new DataResponse(events);
    }

    // Converts V1 type suffixes ("_s", "_l", "_d", "_b") into type prefixes
    private JSONObject stripTypeSuffixes(JSONObject data) {
        // Builds a new object rather than editing data. Nested param, user_properties and location
        // objects and each abx:items element are converted recursively, and a non-object value
        // under those three keys becomes JSON null.
        JSONObject newJson = new JSONObject();
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value;
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (data.optJSONObject(key) != null) {
                        value = stripTypeSuffixes(data.optJSONObject(key));
                    } else {
                        value = JSONObject.NULL;
                    }
                    newJson.put(key, value);
                } else if (key.equals("abx:items")) {
                    // getJSONArray and getJSONObject throw on a non-array or non-object entry, and
                    // the catch below then returns only the keys converted so far.
                    JSONArray items = data.getJSONArray(key);
                    JSONArray newItems = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item != null) {
                            newItems.put(stripTypeSuffixes(item));
                        }
                    }
                    newJson.put(key, newItems);
                } else {
                    value = data.get(key);
                    if (value instanceof String) {
                        String str = (String) value;
                        // Example: "42_l" becomes "long:42". Strings without one of the four
                        // suffixes, and all non-string values, are copied unchanged.
                        String stripped = str.length() < 2 ? str : str.substring(0, str.length() - 2);
                        if (str.endsWith("_s")) {
                            value = "string:" + String.valueOf(stripped);
                        } else if (str.endsWith("_l")) {
                            value = "long:" + String.valueOf(stripped);
                        } else if (str.endsWith("_d")) {
                            value = "double:" + String.valueOf(stripped);
                        } else if (str.endsWith("_b")) {
                            value = "boolean:" + String.valueOf(stripped);
                        }
                    }
                    newJson.put(key, value);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return newJson;
    }
}
