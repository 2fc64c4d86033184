/*
 * Holds the displayed parts of one push notification and turns them into a JSON object with
 * snake_case keys. getJson writes the fields in a fixed order. The numeric id, the silent flag and
 * the buttons array are always written, whatever their values.
 */
package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a push showed, kept as the contents of its PUSH_ANDROID action-history entry.
 */
public final class ActionContent {
    public final long notificationId;
    public final String title;
    public final String subText;
    public final String body;
    public final String bigTextTitle;
    public final String bigTextBody;
    public final String summaryText;
    public final String largeIcon;
    public final String image;
    public final JSONObject deepLinkJson;
    public final String deepLinkUrl;
    public final boolean silent;
    public final String sound;
    /**
     * Each button is already a JSON object; getJson wraps the list in a JSONArray.
     */
    public final List<JSONObject> buttons;

    public ActionContent(long notificationId, String title, String subText, String body, String bigTextTitle,
            String bigTextBody, String summaryText, String largeIcon, String image, JSONObject deepLinkJson,
            String deepLinkUrl, boolean silent, String sound, List<JSONObject> buttons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subText = subText;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIcon = largeIcon;
        this.image = image;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.silent = silent;
        this.sound = sound;
        this.buttons = buttons;
    }

    /**
     * Null values leave their key out.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Always written, even when 0, since a primitive long cannot be null.
        json.put("notification_id", notificationId);
        json.put("title", title);
        json.put("sub_text", subText);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIcon);
        // The image goes out under the short key img, unlike the other fields' full names.
        json.put("img", image);
        json.put("deep_link_json", deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        json.put("silent", silent);
        json.put("sound", sound);
        // Wrapped in a JSONArray so that the buttons serialize as a JSON array value.
        json.put("buttons", new JSONArray(buttons));
        return json;
    }
}
