/*
 * Stores the in-app message list from each server response in a local SQLite database, chooses
 * which stored message an event should show, and keeps downloaded message images as private app
 * files. insertApiResponse rewrites the message, trigger, time and image tables in one transaction
 * and records the checksum and expiry in the DataRegistry. getInAppMessage joins triggers,
 * messages and per-campaign counters, filters them by date, orientation, local availability and
 * frequency caps, records the showing, then attaches the image from loadImageData.
 * setDontShowToday, called from a button click, writes the per-campaign mark that isAvailable
 * reads. All methods share the one DbHelper and its database file.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the in-app messages the server sends in InAppMessage.db, picks the one an event triggers,
 * and downloads message images into the app's files.
 *
 * A response is {"checksum", "minutes_to_expiry", "in_app_messages": [message, ...]}; without
 * "in_app_messages" the stored messages stay. A message is {"campaign_id", "type", "layout",
 * "portrait_available", "landscape_available", "external_attr", "timezone_offset",
 * "timezone_type", "html", "bg_style": {"bg_color", "overlay_color"}, "contents": {"text": {...},
 * "buttons": [...]}, "default_close_button": {"color", "bg_color"}, "sticky_banner_option":
 * {"align"}, "frequency_cap": {"per_session", "per_user", "for_period": {"in_minutes",
 * "per_period"}}, "start_datetime", "end_datetime", "last_updated_time" (epoch ms), "triggers":
 * [{"type", "event_name", "priority"}], "available_time": [{"day" ("Mon"), "start_min",
 * "end_min"}], "images": [{"orientation" ("portrait" or "landscape"), "url", "click_action"}]}.
 * InAppMessage names the keys of the contents and of an action.
 */
public final class InAppMessageImageLoader {
    /**
     * One day in milliseconds, 86,400,000; dividing a millisecond time by it gives a day number,
     * which isAvailable compares.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    public SQLiteOpenHelper dbHelper;
    /** Image loads that the factories retry run here. */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public Context context;
    private DataRegistry registry;

    public InAppMessageImageLoader(Context context, DataRegistry registry) {
        this.context = context;
        this.registry = registry;
        // This only creates the helper; the database file is opened, and onCreate makes the
        // tables, on the first getReadableDatabase or getWritableDatabase call.
        this.dbHelper = new DbHelper(context);
    }

    /**
     * Replaces the stored messages with the response's, keeping the frequency counts of campaigns
     * still sent, and stores the checksum, the expiry and the time of this response.
     */
    public void insertApiResponse(String response) throws JSONException {
        // Parsing and the two required reads below throw JSONException before anything is written,
        // so a response without checksum or minutes_to_expiry changes nothing.
        JSONObject json = new JSONObject(response);
        String checksum = json.getString("checksum");
        int minutesToExpiry = json.getInt("minutes_to_expiry");
        // optJSONArray gives null when the key is missing or holds no array; then only the
        // checksum, expiry and response time are updated.
        JSONArray messages = json.optJSONArray("in_app_messages");
        if (messages != null) {
            // The old file names are read before the Image rows holding them are deleted, and the
            // files are removed only after the commit.
            List<String> oldImages = imagePaths();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // CurrentFrequency is left out here, so campaigns that are sent again keep their
                // showing counts.
                for (String table : new String[]{"InAppMessage", "Triggers", "AvailableTime", "Image"}) {
                    db.delete(table, null, null);
                }
                for (int i = 0; i < messages.length(); i++) {
                    // A JSONException from any message leaves the transaction unmarked, so
                    // endTransaction rolls back every delete and insert, and the exception
                    // propagates past the file deletion and the registry writes.
                    insertMessage(db, messages.getJSONObject(i));
                }
                // Counters of campaigns missing from the new list are removed; this runs after the
                // inserts have created rows for new campaigns.
                db.delete("CurrentFrequency", "CampaignId NOT IN (SELECT CampaignId FROM InAppMessage)", null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The new Image rows carry no file name, so every image is fetched again on its next
            // load.
            for (String path : oldImages) {
                deleteImage(context, path);
            }
        }
        // These are stored and persisted even when the message list is absent, so a response
        // without messages still refreshes the expiry and the response time.
        String provider = InAppMessageImageLoader.class.getName();
        registry.put(new DataEntry(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, provider, true));
        registry.put(new DataEntry(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, provider, true));
        registry.put(new DataEntry(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, provider, true));
        registry.persist();
    }

    /**
     * A missing or non-object value becomes an empty object, so the opt reads below give 0, false
     * or null instead of failing; with no frequency_cap every cap is 0, which countShow treats as
     * no cap.
     */
    private static JSONObject object(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * A missing list becomes empty, so a message without triggers is stored but is never chosen by
     * getInAppMessage, whose query starts from Triggers.
     */
    private static JSONArray array(JSONObject json, String key) {
        JSONArray value = json.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static void insertMessage(SQLiteDatabase db, JSONObject message) throws JSONException {
        // campaign_id and type are required: getString throws when either is missing, which aborts
        // the whole response.
        String campaignId = message.getString("campaign_id");
        JSONObject bgStyle = object(message, "bg_style");
        JSONObject contents = object(message, "contents");
        JSONObject closeButton = object(message, "default_close_button");
        JSONObject cap = object(message, "frequency_cap");
        JSONObject period = object(cap, "for_period");
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        // A missing flag stores 0, and getInAppMessage only matches messages whose flag for the
        // current orientation is 1.
        values.put("PortraitAvailable", message.optBoolean("portrait_available") ? 1 : 0);
        values.put("LandscapeAvailable", message.optBoolean("landscape_available") ? 1 : 0);
        values.put("ExternalAttr", InAppMessage.string(message, "external_attr"));
        values.put("TimezoneOffset", message.optInt("timezone_offset"));
        values.put("TimezoneType", InAppMessage.string(message, "timezone_type"));
        values.put("Type", message.getString("type"));
        values.put("Layout", InAppMessage.string(message, "layout"));
        values.put("html", InAppMessage.string(message, "html"));
        values.put("BgStyleBgColor", InAppMessage.string(bgStyle, "bg_color"));
        values.put("BgStyleOverlayColor", InAppMessage.string(bgStyle, "overlay_color"));
        // For a nested object or array, optString returns its JSON text, so contents, buttons and
        // the banner option are stored as JSON strings that getInAppMessage parses back.
        values.put("ContentsText", InAppMessage.string(contents, "text"));
        values.put("ContentsButtons", InAppMessage.string(contents, "buttons"));
        values.put("DefaultCloseButtonColor", InAppMessage.string(closeButton, "color"));
        values.put("DefaultCloseButtonBgColor", InAppMessage.string(closeButton, "bg_color"));
        values.put("StickyBannerOption", InAppMessage.string(message, "sticky_banner_option"));
        values.put("FrequencyCapPerSession", cap.optInt("per_session"));
        values.put("FrequencyCapPerUser", cap.optInt("per_user"));
        values.put("FrequencyCapForPeriodInMinutes", period.optInt("in_minutes"));
        values.put("FrequencyCapForPeriodPerPeriod", period.optInt("per_period"));
        // Missing times store 0; an EndDateTime of 0 fails the EndDateTime >= now test, so such a
        // message is never returned.
        values.put("StartDateTime", message.optLong("start_datetime"));
        values.put("EndDateTime", message.optLong("end_datetime"));
        values.put("LastUpdatedTime", message.optLong("last_updated_time"));
        // CampaignId is UNIQUE, so a campaign listed twice keeps only the later row, while the
        // triggers, times and images from both entries are all inserted.
        db.insertWithOnConflict("InAppMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        JSONArray triggers = array(message, "triggers");
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            values = new ContentValues();
            values.put("CampaignId", campaignId);
            values.put("Type", InAppMessage.string(trigger, "type"));
            // event_name is required, and so are day, start_min, end_min and orientation in the
            // loops below.
            values.put("EventName", trigger.getString("event_name"));
            values.put("Priority", trigger.optInt("priority"));
            db.insert("Triggers", null, values);
        }
        JSONArray availableTimes = array(message, "available_time");
        for (int i = 0; i < availableTimes.length(); i++) {
            JSONObject time = availableTimes.getJSONObject(i);
            values = new ContentValues();
            values.put("CampaignId", campaignId);
            values.put("Day", time.getString("day"));
            values.put("StartMin", time.getInt("start_min"));
            values.put("EndMin", time.getInt("end_min"));
            db.insert("AvailableTime", null, values);
        }
        JSONArray images = array(message, "images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            values = new ContentValues();
            values.put("CampaignId", campaignId);
            values.put("Orientation", image.getString("orientation"));
            values.put("Url", InAppMessage.string(image, "url"));
            values.put("ClickAction", InAppMessage.string(image, "click_action"));
            values.put("IsFirstShow", 1);
            db.insert("Image", null, values);
        }
        values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", 0);
        values.put("CurrentFrequencyCapPerUser", 0);
        values.put("FrequencyLastGroupStartTime", 0);
        values.put("FrequencyLastGroupCount", 0);
        // IGNORE keeps an existing counter row, so only a campaign new to the table starts at
        // zero.
        db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Only rows with a kept file are listed, so the result holds exactly the file names to delete.
     */
    private List<String> imagePaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("Image", new String[]{"ImagePathString"},
                "ImagePathString IS NOT NULL", null, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the query has no such column.
     */
    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The SQLite cursor reads a NULL as 0, so an unset UnavailableTime or a missing
     * CurrentFrequency row from the LEFT JOIN counts as 0.
     */
    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The message that eventName triggers now in this orientation, taking triggers by priority
     * (lowest number first), or null. A message is passed over outside its start and end times, on
     * the day "don't show today" was chosen for it, outside its available times when it has any,
     * and at a frequency cap (0 is none). The one returned is counted against its caps, and its
     * image is loaded when it can be.
     */
    public InAppMessage getInAppMessage(String eventName, boolean portrait) {
        // The database is opened writable because the showing count and a downloaded image's file
        // name are written during this call.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long now = System.currentTimeMillis();
        // The orientation only picks one of two fixed column names; the event name and the time
        // are bound as arguments. A message with several triggers for the same event appears once
        // per trigger.
        String query = "SELECT m.*, f.CurrentFrequencyCapPerSession, f.CurrentFrequencyCapPerUser, "
                + "f.FrequencyLastGroupStartTime, f.FrequencyLastGroupCount FROM Triggers t "
                + "JOIN InAppMessage m ON m.CampaignId = t.CampaignId "
                + "LEFT JOIN CurrentFrequency f ON f.CampaignId = m.CampaignId "
                + "WHERE t.EventName = ? AND m.StartDateTime <= ? AND m.EndDateTime >= ? AND m."
                + (portrait ? "PortraitAvailable" : "LandscapeAvailable") + " = 1 ORDER BY t.Priority";
        try (Cursor cursor = db.rawQuery(query, new String[]{eventName, String.valueOf(now), String.valueOf(now)})) {
            while (cursor.moveToNext()) {
                String campaignId = text(cursor, "CampaignId");
                // The && makes countShow run only for an available message, and the loop returns
                // at the first message that passes both checks, so one showing is counted per
                // returned message.
                if (isAvailable(db, cursor, campaignId, now) && countShow(db, cursor, campaignId, now)) {
                    String contents = text(cursor, "ContentsText");
                    String buttons = text(cursor, "ContentsButtons");
                    String option = text(cursor, "StickyBannerOption");
                    // Stored JSON that is null becomes empty; stored text that is not JSON throws,
                    // and the catch below returns null after the showing has already been counted.
                    InAppMessage message = new InAppMessage(campaignId, text(cursor, "Type"), text(cursor, "Layout"),
                            text(cursor, "BgStyleBgColor"), text(cursor, "DefaultCloseButtonColor"),
                            text(cursor, "DefaultCloseButtonBgColor"),
                            contents == null ? new JSONObject() : new JSONObject(contents),
                            buttons == null ? new JSONArray() : new JSONArray(buttons),
                            option == null ? new JSONObject() : new JSONObject(option));
                    // With download set to true, this call may fetch the image over the network on
                    // the calling thread.
                    HashMap<String, Object> image = loadImageData(campaignId, portrait ? "portrait" : "landscape", true);
                    // Without a bitmap, the image fields and the click action stay null.
                    if (image != null) {
                        Bitmap bitmap = (Bitmap) image.get(InAppMessageFactory.MessageImageKey.IMAGE_BITMAP.label);
                        String url = (String) image.get(InAppMessageFactory.MessageImageKey.IMAGE_URL.label);
                        Boolean downloaded = (Boolean) image.get(InAppMessageFactory.MessageImageKey.IS_DOWNLOADED.label);
                        if (portrait) {
                            message.portraitImage = bitmap;
                            message.portraitImageUrl = url;
                            message.portraitImageDownloaded = downloaded;
                        } else {
                            message.landscapeImage = bitmap;
                            message.landscapeImageUrl = url;
                            message.landscapeImageDownloaded = downloaded;
                        }
                        message.setImageClickAction((String) image.get(InAppMessageFactory.MessageImageKey.CLICK_ACTION.label));
                    }
                    return message;
                }
            }
        } catch (JSONException e) {
            AbxLog.e("getInAppMessage: stored message is not JSON: " + e, true);
        }
        return null;
    }

    /**
     * "Don't show today" holds until local midnight; available times are local days and minutes.
     */
    private static boolean isAvailable(SQLiteDatabase db, Cursor cursor, String campaignId, long now) {
        // The choice is stored as local wall-clock millis, so the current time gets the same raw
        // offset before both are turned into day numbers. In UTC+9 a choice at 23:00 local and a
        // check at 23:30 share a day number, while a check at 00:10 the next day does not. The raw
        // offset ignores daylight saving.
        long localNow = now + TimeZone.getDefault().getRawOffset();
        if (number(cursor, "UnavailableTime") / DAY_MILLIS == localNow / DAY_MILLIS) {
            return false;
        }
        // Calendar and SimpleDateFormat use the default time zone, including daylight saving;
        // 14:35 gives minute 875, and a Monday gives the day "Mon".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        String day = new SimpleDateFormat("EE", Locale.ENGLISH).format(now);
        String minute = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
        // A campaign with no AvailableTime rows is always available; otherwise a row for today
        // must cover the minute, with StartMin inclusive and EndMin exclusive.
        return DatabaseUtils.queryNumEntries(db, "AvailableTime", "CampaignId = ?", new String[]{campaignId}) == 0
                || DatabaseUtils.queryNumEntries(db, "AvailableTime", "CampaignId = ? AND Day = ? AND StartMin <= ? AND EndMin > ?",
                new String[]{campaignId, day, minute, minute}) > 0;
    }

    /**
     * Counts one more showing unless a cap is reached. The period cap counts showings in a group
     * that starts with the first showing after the last group's minutes have passed.
     */
    private static boolean countShow(SQLiteDatabase db, Cursor cursor, String campaignId, long now) {
        long perSession = number(cursor, "FrequencyCapPerSession");
        long perUser = number(cursor, "FrequencyCapPerUser");
        long periodMinutes = number(cursor, "FrequencyCapForPeriodInMinutes");
        long perPeriod = number(cursor, "FrequencyCapForPeriodPerPeriod");
        long session = number(cursor, "CurrentFrequencyCapPerSession");
        long user = number(cursor, "CurrentFrequencyCapPerUser");
        long groupStart = number(cursor, "FrequencyLastGroupStartTime");
        long groupCount = number(cursor, "FrequencyLastGroupCount");
        // With periodMinutes 0 this is false whenever groupStart is not later than now, so every
        // showing starts a new group of one.
        boolean inGroup = now - groupStart < periodMinutes * 60 * 1000L;
        // A cap of 0 never blocks. With a 60-minute period and per_period 2, showings at 10:00 and
        // 10:20 fill the group started at 10:00, a showing at 10:40 is refused, and one at 11:05
        // starts a new group of one.
        if ((perSession > 0 && session >= perSession) || (perUser > 0 && user >= perUser)
                || (perPeriod > 0 && inGroup && groupCount >= perPeriod)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", session + 1);
        values.put("CurrentFrequencyCapPerUser", user + 1);
        values.put("FrequencyLastGroupStartTime", inGroup ? groupStart : now);
        values.put("FrequencyLastGroupCount", inGroup ? groupCount + 1 : 1);
        // REPLACE on the UNIQUE CampaignId writes all four counters, and creates the row when the
        // LEFT JOIN found none.
        db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * The campaign's image for "portrait" or "landscape" under the MessageImageKey labels, from
     * the file kept for it or, with download, fetched from its URL and kept; null while there is
     * no bitmap. isDownLoaded tells whether the bitmap came from a file kept before.
     */
    public HashMap<String, Object> loadImageData(String campaignId, String orientation, boolean download) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{campaignId, orientation};
        String url;
        String path;
        String clickAction;
        try (Cursor cursor = db.query("Image", new String[]{"Url", "ImagePathString", "ClickAction"},
                "CampaignId = ? AND Orientation = ?", args, null, null, null)) {
            // No Image row for this campaign and orientation means no image; when there are
            // several rows, only the first is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            url = cursor.getString(0);
            path = cursor.getString(1);
            clickAction = cursor.getString(2);
        }
        // decodeFile gives null for a missing or undecodable file, which is then treated as no
        // kept image.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(context.getFileStreamPath(path).getPath());
        boolean kept = bitmap != null;
        if (bitmap == null && download && url != null) {
            // A random name keeps each download in its own file, so a failed fetch cannot
            // overwrite another campaign's image.
            path = "selvedex_inapp_" + UUID.randomUUID();
            try (InputStream in = new URL(url).openStream();
                 OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A failed or partial fetch is only logged; the decode below decides whether the
                // file is kept.
                AbxLog.d("InAppMessage image download failed: " + e, true);
            }
            bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(path).getPath());
            if (bitmap == null) {
                // The undecodable file is removed, and the row keeps its old file name.
                deleteImage(context, path);
            } else {
                ContentValues values = new ContentValues();
                values.put("ImagePathString", path);
                // The row now names the file, so the next load decodes it without downloading;
                // kept stays false for this call.
                db.update("Image", values, "CampaignId = ? AND Orientation = ?", args);
            }
        }
        if (bitmap == null) {
            return null;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(InAppMessageFactory.MessageImageKey.IMAGE_BITMAP.label, bitmap);
        data.put(InAppMessageFactory.MessageImageKey.IMAGE_URL.label, url);
        data.put(InAppMessageFactory.MessageImageKey.IS_DOWNLOADED.label, kept);
        data.put(InAppMessageFactory.MessageImageKey.CLICK_ACTION.label, clickAction);
        return data;
    }

    /**
     * day is the short English weekday and date the local wall-clock millis of the choice.
     */
    public void setDontShowToday(String campaignId, String day, long date) {
        // isAvailable compares only UnavailableTime with the current local day; an unknown
        // campaign id updates no row.
        ContentValues values = new ContentValues();
        values.put("UnavailableDay", day);
        values.put("UnavailableTime", date);
        dbHelper.getWritableDatabase().update("InAppMessage", values, "CampaignId = ?", new String[]{campaignId});
    }

    /**
     * path is the name of an image file kept in the app's files.
     */
    public static void deleteImage(Context context, String path) {
        // Null is skipped, so callers can pass a row's file name without checking it.
        if (path != null) {
            context.deleteFile(path);
        }
    }

    static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1 with the tables below; onCreate runs only when InAppMessage.db does not
            // exist yet.
            super(context, "InAppMessage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UnavailableDay and UnavailableTime are not in the response: only setDontShowToday
            // fills them, and the reinsert on each response clears them.
            db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
            // The UNIQUE CampaignId is the key for both the IGNORE insert in insertMessage and the
            // REPLACE in countShow.
            db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only version 1 exists
        }
    }
}
