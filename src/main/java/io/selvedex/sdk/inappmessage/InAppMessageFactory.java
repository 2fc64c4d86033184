/*
 * Defines the contract for showing an in-app message and the string sets its implementations
 * compare against: layout types, event types, text alignment, button actions and the keys of an
 * image-data map. Each enum keeps its string in label, and callers match incoming strings with
 * label.equals rather than valueOf. ModalButtonClickListener is the click handler shared by
 * buttons and image taps. It performs the action, clears the global showing flag when the dialog
 * closes, runs a tracking callback and reports the action through ActionNotifier.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionNotifier;
import io.selvedex.sdk.component.IObserver;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface InAppMessageFactory {
    /**
     * Implementations get the activity to host the message and an observer they can hand the
     * created dialog to.
     */
    void show(Activity activity, InAppMessage inAppMessage, IObserver<InAppMessageDialog> inAppMessageObserver);

    enum MessageLayoutType {
        IMAGE("image"),
        IMAGE_AND_TEXT("image_and_text"),
        TEXT("text");

        /**
         * Compared against InAppMessage.layoutType, and a string matching none of these labels is
         * not rejected here.
         */
        final String label;

        MessageLayoutType(String label) {
            this.label = label;
        }
    }

    enum MessageEventType {
        IMPRESSION("impression"),
        CLICK("click");

        final String label;

        MessageEventType(String label) {
            this.label = label;
        }
    }

    enum TextAlignment {
        CENTER("center"),
        RIGHT("right"),
        LEFT("left");

        final String label;

        TextAlignment(String label) {
            this.label = label;
        }
    }

    enum ButtonAction {
        CLOSE("close"),
        DEEPLINK_AND_CLOSE("deeplink_and_close"),
        WEBLINK("weblink"),
        WEBLINK_AND_CLOSE("weblink_and_close"),
        DONT_SHOW_ME_TODAY_AND_CLOSE("dont_show_me_today_and_close");

        /**
         * onClick compares the message's action type with this string, case-sensitively, to pick
         * its branch.
         */
        final String label;

        ButtonAction(String label) {
            this.label = label;
        }
    }

    enum MessageImageKey {
        IMAGE_BITMAP("imageBitmap"),
        IMAGE_URL("imageURL"),
        IS_DOWNLOADED("isDownLoaded"),
        CLICK_ACTION("clickAction");

        /**
         * Keys into the map returned by the image loader; the reader casts the values,
         * IMAGE_BITMAP to Bitmap and IS_DOWNLOADED to Boolean.
         */
        final String label;

        MessageImageKey(String label) {
            this.label = label;
        }
    }

    /**
     * Handles one tap. It runs the action chosen by actionType, then the callback, then posts the
     * action with isClosed.
     */
    final class ModalButtonClickListener implements View.OnClickListener {
        /**
         * All fields are package-visible and set once in the constructor; dialog and
         * onClickCallback are null-checked before use.
         */
        String actionId;
        String actionType;
        String url;
        Dialog dialog;
        Runnable onClickCallback;
        InAppMessageImageLoader dataSource;
        String campaignId;

        public ModalButtonClickListener(String campaignId, String actionId, String actionType, String url, Dialog dialog, Runnable onClickCallback, InAppMessageImageLoader dataSource) {
            this.actionId = actionId;
            this.actionType = actionType;
            this.url = url;
            this.dialog = dialog;
            this.onClickCallback = onClickCallback;
            this.dataSource = dataSource;
            this.campaignId = campaignId;
        }

        @Override
        public final void onClick(View view) {
            try {
                // Branches are tested in order, and because each compares
                // label.equals(actionType), a null actionType falls through to the unknown branch
                // instead of throwing.
                if (InAppMessageFactory.ButtonAction.CLOSE.label.equals(actionType)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Clearing the shared flag lets the next showDialog call proceed; the value
                    // returned by getAndSet is not used.
                    AppState.Instance.getInstance().isInAppMessageShowing.getAndSet(false);

                } else if (InAppMessageFactory.ButtonAction.WEBLINK.label.equals(actionType)) {
                    // WEBLINK opens the URL but leaves the dialog open and the showing flag set.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // A URL that no activity can handle is only logged, and the tap still goes
                        // on to the callback and postAction.
                        view.getContext().startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
                    }

                } else if (InAppMessageFactory.ButtonAction.DEEPLINK_AND_CLOSE.label.equals(actionType) || InAppMessageFactory.ButtonAction.WEBLINK_AND_CLOSE.label.equals(actionType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The dismiss comes before the launch, so the dialog closes even when no
                    // activity resolves the intent.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        view.getContext().startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
                    }
                    AppState.Instance.getInstance().isInAppMessageShowing.getAndSet(false);
                }

                else if (InAppMessageFactory.ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.label.equals(actionType)){
                    // "EE" with Locale.ENGLISH gives the short English weekday of now, for example
                    // Mon. The date adds the default zone's raw offset, which leaves out daylight
                    // saving, so at UTC+9 it adds 32,400,000 ms.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
                    long date = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
                    String day = dateFormat.format(System.currentTimeMillis());
                    dataSource.setDontShowToday(campaignId,day,date);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    AppState.Instance.getInstance().isInAppMessageShowing.getAndSet(false);
                }
                else {
                    AbxLog.d("messageViewFactory: unknown button action '" + actionType + "'", true);
                }
                // Only actions that close the dialog post isClosed true. WEBLINK and unknown types
                // post false.
                boolean isClosed = InAppMessageFactory.ButtonAction.CLOSE.label.equals(actionType) ||
                        InAppMessageFactory.ButtonAction.DEEPLINK_AND_CLOSE.label.equals(actionType) || InAppMessageFactory.ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.label.equals(actionType) ||
                        InAppMessageFactory.ButtonAction.WEBLINK_AND_CLOSE.label.equals(actionType);
                // The callback runs after the action, so the click is tracked even when the intent
                // failed to launch.
                if (onClickCallback != null) {
                    onClickCallback.run();
                }
                // Reports the raw action id, type and url to the app-wide notifier, whether or not
                // the type was recognised.
                ActionNotifier.SingletonHolder.getInstance().postAction(actionId, actionType, url, isClosed);
            }
            catch (NullPointerException nullPointerException) {
                // A NullPointerException anywhere above, for example from a null dataSource, is
                // logged and swallowed, and then neither the callback nor postAction runs for that
                // tap.
                AbxLog.d("NullPointerException in inAppMessage click action : " + nullPointerException.toString(), true);
            }
        }
    }
}
