package io.selvedex.sdk.inappmessage;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored in-app message as the factories draw it. The images and their click action are filled
 * in by InAppMessageImageLoader, at once or by a factory's retry.
 */
public final class InAppMessage {
    public String campaignId;
    /** "full_screen", "modal" or "sticky_banner". */
    public String type;
    /** "image", "image_and_text" or "text". */
    public String layoutType;
    public String backgroundColor;
    public String closeButtonColor;
    public String closeButtonBorderColor;
    public String titleText;
    public String titleColor;
    public String bodyText;
    public String bodyColor;
    /** The banner shows the body text in the body colour. */
    public String text;
    public String textColor;
    public String textAlign;
    public JSONObject stickyBannerOption;
    public int buttonCount;
    private JSONArray buttons;
    private JSONObject imageClickAction;

    public Bitmap portraitImage;
    public Bitmap landscapeImage;
    public String portraitImageUrl;
    public String landscapeImageUrl;
    public Boolean portraitImageDownloaded;
    public Boolean landscapeImageDownloaded;

    /**
     * contents is {"title", "title_color", "body", "body_color", "align"}; each button is
     * {"text", "text_color", "border_color", "bg_color", "action": {"id", "type", "arg"}}.
     */
    public InAppMessage(String campaignId, String type, String layoutType, String backgroundColor, String closeButtonColor,
            String closeButtonBorderColor, JSONObject contents, JSONArray buttons, JSONObject stickyBannerOption) {
        this.campaignId = campaignId;
        this.type = type;
        this.layoutType = layoutType;
        this.backgroundColor = backgroundColor;
        this.closeButtonColor = closeButtonColor;
        this.closeButtonBorderColor = closeButtonBorderColor;
        this.titleText = string(contents, "title");
        this.titleColor = string(contents, "title_color");
        this.bodyText = string(contents, "body");
        this.bodyColor = string(contents, "body_color");
        this.text = bodyText;
        this.textColor = bodyColor;
        this.textAlign = string(contents, "align");
        this.buttons = buttons;
        this.buttonCount = buttons.length();
        this.stickyBannerOption = stickyBannerOption;
    }

    static String string(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject button(int index) {
        return buttons.optJSONObject(index);
    }

    private JSONObject buttonAction(int index) {
        return button(index) == null ? null : button(index).optJSONObject("action");
    }

    public String getButtonText(int index) {
        return string(button(index), "text");
    }

    public String getButtonTextColor(int index) {
        return string(button(index), "text_color");
    }

    public String getButtonBorderColor(int index) {
        return string(button(index), "border_color");
    }

    public String getButtonBackgroundColor(int index) {
        return string(button(index), "bg_color");
    }

    public String getButtonActionId(int index) {
        return string(buttonAction(index), "id");
    }

    public String getButtonActionType(int index) {
        return string(buttonAction(index), "type");
    }

    public String getButtonActionUrl(int index) {
        return string(buttonAction(index), "arg");
    }

    /**
     * action is {"id", "type", "arg"}, as a button's; null or text that is no JSON object clears it.
     */
    public void setImageClickAction(String action) {
        try {
            imageClickAction = action == null ? null : new JSONObject(action);
        } catch (JSONException e) {
            imageClickAction = null;
        }
    }

    public String getImageClickActionId() {
        return string(imageClickAction, "id");
    }

    public String getImageClickActionType() {
        return string(imageClickAction, "type");
    }

    public String getImageClickActionUrl() {
        return string(imageClickAction, "arg");
    }

    public Boolean isPortraitImageDownloaded() {
        return portraitImageDownloaded;
    }

    public Boolean isLandscapeImageDownloaded() {
        return landscapeImageDownloaded;
    }
}
