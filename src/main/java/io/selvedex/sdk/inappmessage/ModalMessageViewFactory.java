/*
 * Builds and shows a full-screen modal dialog for one in-app message, inflating an image-only or
 * image-with-text layout and filling its image, buttons, text and close button from the message.
 * show inflates the view on the calling thread and posts showDialog to the UI thread. showDialog
 * refuses to run while the global showing flag is set, sets that flag once the dialog is actually
 * showing and reports an impression event. When the bitmap for the current orientation is missing,
 * a CountDownTimer held in retryTimer retries the load on the loader's executor, rebinds the image
 * on the UI thread and falls back to a default image after about 9 s. Every close path ends in
 * dismissDialog, which clears the flag, stops the timer and sends null to the dialog observer.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ModalMessageViewFactory implements InAppMessageFactory {
    /**
     * Receives every impression and click event; the constructor registers the SDK controller, and
     * nothing else is added.
     */
    private List<IObserver<AbxEvent>> observers = new ArrayList<>();
    InAppMessageImageLoader dataSource;
    /**
     * One timer per factory, shared by whichever dialog last started loading. It is set to null
     * whenever it is cancelled, so loadImage can tell that loading has stopped.
     */
    CountDownTimer retryTimer;

    public ModalMessageViewFactory(InAppMessageImageLoader dataSource) {
        this.observers.add(SdkController.getInstance());
        this.dataSource = dataSource;
    }

    @Override
    public final void show(Activity activity, InAppMessage inAppMessage, IObserver<InAppMessageDialog> inAppMessageObserver) {
        // Any layoutType other than the image label, including text, inflates the image-with-text
        // layout.
        View customLayout = activity.getLayoutInflater().inflate(inAppMessage.layoutType.equals(MessageLayoutType.IMAGE.label) ? R.layout.layout_full_message_image : R.layout.layout_full_message_image_with_text, null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, customLayout, inAppMessageObserver, inAppMessage);
            }
        });
    }

    private void showDialog(Activity activity, View customLayout, IObserver<InAppMessageDialog> inAppMessageObserver, InAppMessage inAppMessage) {
        // Skips if another message is flagged as showing. The flag is set once a dialog shows and
        // cleared when it closes.
        if (AppState.Instance.getInstance().isInAppMessageShowing.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            // Everything up to the observer update is inside one try. An exception, such as an
            // unparsable colour string in Color.parseColor, aborts the rest, so the dialog is not
            // shown and the observer never receives it.
            InAppMessageDialog inAppMessageDialog = new InAppMessageDialog(activity, android.R.style.Theme_Light);
            inAppMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            inAppMessageDialog.setContentView(customLayout);
            // Both listeners route to dismissDialog, so the flag is cleared however the dialog
            // goes away, including a back press.
            inAppMessageDialog.setOnCancelListener(dialogInterface -> onDialogCancelled(inAppMessageObserver, dialogInterface));
            inAppMessageDialog.setOnDismissListener(dialogInterface -> onDialogDismissed(inAppMessageObserver, dialogInterface));

            // Orientation is read once here, so the chosen image and the impression fields do not
            // follow a later rotation of this dialog.
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean shouldShowPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

            // Binding may start retryTimer when the bitmap is still missing; its ticks only load
            // while the dialog is showing.
            bindImage(customLayout, shouldShowPortrait, inAppMessage, inAppMessageDialog, activity);

            //set button
            switch (inAppMessage.buttonCount) {
                case 0: {
                    hideButtonLayouts(customLayout);
                    break;
                }
                // One button uses the single row with index 0; two buttons use the dual row with
                // indexes 0 and 1.
                case 1: {
                    LinearLayout fullscreenSingleButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout fullscreenDualButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    fullscreenDualButtonLayout.setVisibility(View.GONE);
                    fullscreenSingleButtonLayout.setVisibility(View.VISIBLE);

                    Button singleButton1 = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single);

                    // 버튼에 텍스트, 링크, 색상 적용
                    bindButton(inAppMessageDialog, singleButton1, inAppMessage, 0);
                    break;
                }
                case 2: {
                    // 버튼 레이아웃
                    LinearLayout fullscreenSingleButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout fullscreenDualButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    fullscreenSingleButtonLayout.setVisibility(View.GONE);
                    fullscreenDualButtonLayout.setVisibility(View.VISIBLE);

                    Button fullscreenFirstButton = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
                    Button fullscreenSecondButton = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);

                    // 버튼에 텍스트, 링크, 색상 적용
                    bindButton(inAppMessageDialog, fullscreenFirstButton, inAppMessage, 0);
                    bindButton(inAppMessageDialog, fullscreenSecondButton, inAppMessage, 1);
                    break;
                }

                // Any other count, such as 3 or -1, hides both button rows and logs an error, but
                // the message is still shown.
                default: {
                    hideButtonLayouts(customLayout);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
                }
            }

            // 텍스트가 있는 메세지의 경우
            if (inAppMessage.layoutType.equals(MessageLayoutType.IMAGE_AND_TEXT.label)) {
                // Only the image-and-text type gets its title, body and background bound; a text
                // type uses the same inflated layout without this step.
                RelativeLayout textLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_text_layout);

                TextView title = customLayout.findViewById(R.id.com_selvedex_inappmessage_title);
                title.setText(inAppMessage.titleText);
                title.setTextColor(Color.parseColor(inAppMessage.titleColor));
                TextView body = customLayout.findViewById(R.id.com_selvedex_inappmessage_body);
                body.setText(inAppMessage.bodyText);
                body.setTextColor(Color.parseColor(inAppMessage.bodyColor));

                // An align value other than center, right or left keeps the views' existing
                // gravity.
                if (TextAlignment.CENTER.label.equals(inAppMessage.textAlign)) {
                    title.setGravity(Gravity.CENTER);
                    body.setGravity(Gravity.CENTER);
                } else if (TextAlignment.RIGHT.label.equals(inAppMessage.textAlign)) {
                    title.setGravity(Gravity.RIGHT);
                    body.setGravity(Gravity.RIGHT);
                } else if (TextAlignment.LEFT.label.equals(inAppMessage.textAlign)) {
                    title.setGravity(Gravity.LEFT);
                    body.setGravity(Gravity.LEFT);
                }

                textLayout.setBackgroundColor(Color.parseColor(inAppMessage.backgroundColor));
            }

            // close button
            ImageButton cancelButton = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);

            // 닫기버튼 클릭 리스너
            cancelButton.setOnClickListener(v -> onCloseClicked(inAppMessageDialog, inAppMessageObserver, v));

            // 닫기버튼 색상
            final int closeButtonColor = Color.parseColor(inAppMessage.closeButtonColor);
            // Below Android Q the PorterDuff overload tints the icon, and from Q on the BlendMode
            // filter does. SRC_IN in both keeps the icon's shape and replaces its colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cancelButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                cancelButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));
            }

            //닫기버튼 테두리 색상
            final int closeBorderColor = Color.parseColor(inAppMessage.closeButtonBorderColor);
            // The border drawable is tinted separately with the border colour and set as the
            // background behind the tinted icon.
            Drawable drawable = customLayout.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                drawable.setColorFilter(closeBorderColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                drawable.setColorFilter(new BlendModeColorFilter(closeBorderColor, BlendMode.SRC_IN));
            }
            cancelButton.setBackgroundDrawable(drawable);

            // in_app_message_impression
            inAppMessageDialog.show();
            // The flag is set and the impression sent only when show() leaves the dialog showing,
            // so a dialog that failed to appear does not block later messages.
            if (inAppMessageDialog.isShowing()) {
                AppState.Instance.getInstance().isInAppMessageShowing.set(true);
                HashMap<String, Object> action = new HashMap<>();
                action.put("abx:gf:event_type", MessageEventType.IMPRESSION.label);
                action.put("abx:gf:campaign_id", inAppMessage.campaignId);
                // Image keys are added only when the current orientation's bitmap exists, so a
                // message that is still loading reports its impression with just the event type
                // and campaign id. From KitKat on, getAllocationByteCount gives the allocated
                // size, which can exceed getByteCount for a reused buffer.
                int byteCount = 0;
                if (shouldShowPortrait) {
                    if (inAppMessage.portraitImage != null) {
                        action.put("abx:gf:image_url", inAppMessage.portraitImageUrl);
                        action.put("abx:gf:is_image_downloaded", inAppMessage.isPortraitImageDownloaded());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            byteCount = inAppMessage.portraitImage.getAllocationByteCount();
                        }
                        else {
                            byteCount = inAppMessage.portraitImage.getByteCount();
                        }
                        action.put("abx:gf:image_size", byteCount);
                    }
                }
                else {
                    if (inAppMessage.landscapeImage != null) {
                        action.put("abx:gf:image_url", inAppMessage.landscapeImageUrl);
                        action.put("abx:gf:is_image_downloaded", inAppMessage.isLandscapeImageDownloaded());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            byteCount = inAppMessage.landscapeImage.getAllocationByteCount();
                        }
                        else {
                            byteCount = inAppMessage.landscapeImage.getByteCount();
                        }
                        action.put("abx:gf:image_size", byteCount);
                    }
                }
                AbxEvent event = new AbxEvent("abx", "in_app_message_action",
                        CommonUtils.parseValueWithDataType(action, CommonUtils.FixType.PREFIX),0,0);
                notifyObservers(event);
            }

            // The observer gets the dialog after show() even when isShowing was false;
            // dismissDialog later sends it null.
            inAppMessageObserver.update(inAppMessageDialog);
        } catch (Exception e) {
            AbxLog.e("createInAppMessage: " + Arrays.toString(e.getStackTrace()) + "\n" + e, true);
        }
    }

    /**
     * Hides both button rows; used for a count of zero and for out-of-range counts.
     */
    private static void hideButtonLayouts(View customLayout) {
        LinearLayout fullscreenSingleButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout fullscreenDualButtonLayout = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        fullscreenSingleButtonLayout.setVisibility(View.GONE);
        fullscreenDualButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the bitmap for the given orientation. It is called first from showDialog and again on
     * the UI thread after a successful retry or a tap on the default image.
     */
    private void bindImage(View customLayout, boolean shouldShowPortrait, InAppMessage inAppMessage, InAppMessageDialog inAppMessageDialog, Activity activity) {
        ImageView fullscreenImageView = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progressBar = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressbarLayout= customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView defaultImageView = customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout defaultImageViewLayout= customLayout.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap bitmap = null;

        if (shouldShowPortrait) {
            bitmap = inAppMessage.portraitImage;

        }
        else {
            bitmap = inAppMessage.landscapeImage;
        }

        // With a bitmap present, any running retry timer is stopped before the image is shown. The
        // click handler is attached only when the message has an image click action id.
        if (bitmap != null) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
            progressBar.setVisibility(View.GONE);
            progressbarLayout.setVisibility(View.GONE);
            fullscreenImageView.setVisibility(View.VISIBLE);
            defaultImageViewLayout.setVisibility(View.GONE);
            fullscreenImageView.setImageBitmap(bitmap);
            fullscreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            //set imageView clickAction
            if (inAppMessage.getImageClickActionId() != null) {
                // The image listener runs trackClick after the action, so a tap is counted as a
                // click with the image action id.
                fullscreenImageView.setOnClickListener(new ModalButtonClickListener(inAppMessage.campaignId, inAppMessage.getImageClickActionId(),
                        inAppMessage.getImageClickActionType(), inAppMessage.getImageClickActionUrl(), inAppMessageDialog, () -> trackClick(inAppMessage), dataSource));
            }

        } else {
            // Without a bitmap the spinner is shown and a new timer is assigned to retryTimer.
            progressBar.setVisibility(View.VISIBLE);
            progressbarLayout.setVisibility(View.VISIBLE);
            fullscreenImageView.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);


            // A 9000 ms countdown with a 3000 ms interval ticks about every 3 s, then calls
            // onFinish.
            retryTimer = new CountDownTimer(9000, 3000) {

                @Override
                public void onTick(long l) {

                    // Each tick submits a load to the loader's executor only while the dialog is
                    // showing, so a closed dialog stops fetching even before the timer is
                    // cancelled.
                    if (inAppMessageDialog != null && inAppMessageDialog.isShowing()) {
                        dataSource.executor.submit(() -> {
                            loadImage(inAppMessage, shouldShowPortrait, activity, customLayout, inAppMessageDialog);

                        });
                    }
                }

                private void loadImage(InAppMessage inAppMessage, boolean shouldShowPortrait, Activity activity,
                                       View customLayout, InAppMessageDialog inAppMessageDialog) {
                    // Runs on the executor thread. A null retryTimer means an earlier load
                    // succeeded or the dialog closed, so the fetch is skipped.
                    if (retryTimer == null) {
                        return;
                    }

                    // Every retry passes true as the third argument. A null result leaves
                    // everything unchanged, and the next tick tries again.
                    HashMap<String, Object> data = dataSource.loadImageData(inAppMessage.campaignId,
                            shouldShowPortrait ? "portrait" : "landscape", true);

                    if (data != null) {
                        // The loaded bitmap, URL and download flag are written back into the
                        // message, so the impression, click tracking and later binds see them; the
                        // image click action is replaced from the map too.
                        Bitmap bitmap = (Bitmap) data.get(MessageImageKey.IMAGE_BITMAP.label);
                        if (shouldShowPortrait) {
                            inAppMessage.portraitImage = bitmap;
                            inAppMessage.portraitImageUrl = (String) data.get(MessageImageKey.IMAGE_URL.label);
                            inAppMessage.portraitImageDownloaded = (Boolean) data.get(MessageImageKey.IS_DOWNLOADED.label);
                        } else {
                            inAppMessage.landscapeImage = bitmap;
                            inAppMessage.landscapeImageUrl = (String) data.get(MessageImageKey.IMAGE_URL.label);
                            inAppMessage.landscapeImageDownloaded = (Boolean) data.get(MessageImageKey.IS_DOWNLOADED.label);
                        }
                        inAppMessage.setImageClickAction((String) data.get(MessageImageKey.CLICK_ACTION.label));

                        // View work is posted to the UI thread, while the timer is cancelled at
                        // once on this thread so that queued loads stop at the null check.
                        activity.runOnUiThread(
                                () -> {
                                    bindLoadedImage(customLayout, shouldShowPortrait, inAppMessage, inAppMessageDialog, activity);
                                });
                        if (retryTimer != null) {
                            retryTimer.cancel();
                            retryTimer = null;
                        }
                    }
                }

                private void bindLoadedImage(View customLayout, boolean shouldShowPortrait, InAppMessage inAppMessage,
                                             InAppMessageDialog inAppMessageDialog, Activity activity) {
                        //bind image after download
                            bindImage(customLayout, shouldShowPortrait, inAppMessage, inAppMessageDialog, activity);
                }

                // Shows only the default image, hiding the spinner and the main image view.
                private static void showDefaultImage(LinearLayout defaultImageViewLayout, FrameLayout progressbarLayout,
                                                     ProgressBar progressBar, ImageView fullscreenImageView) {
                    defaultImageViewLayout.setVisibility(View.VISIBLE);
                    progressbarLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    fullscreenImageView.setVisibility(View.GONE);
                }

                private void runBindImage(Activity activity, View customLayout, boolean shouldShowPortrait,
                                          InAppMessage inAppMessage, InAppMessageDialog inAppMessageDialog, View view) {
                    activity.runOnUiThread(
                            () -> bindImage(customLayout, shouldShowPortrait, inAppMessage, inAppMessageDialog, activity)
                    );
                }

                // Once the countdown ends, a dialog that is still showing switches to the default
                // image. Tapping it calls bindImage again, and with the bitmap still null that
                // starts a new spinner and a new 9 s retry cycle.
                @Override
                public void onFinish() {
                    //bind default image after 9 seconds
                    if (inAppMessageDialog != null && inAppMessageDialog.isShowing()) {
                            activity.runOnUiThread(
                                    () -> { showDefaultImage(defaultImageViewLayout, progressbarLayout, progressBar, fullscreenImageView); }
                            );

                            defaultImageView.setOnClickListener(
                                    view -> runBindImage(activity, customLayout, shouldShowPortrait, inAppMessage, inAppMessageDialog, view)
                            );
                    }
                    // Cancelling here keeps this timer from firing again; retryTimer still points
                    // at it.
                    cancel();
                }
            };
            retryTimer.start();
        }
    }

    /**
     * index picks button 0 or 1. Text, text colour, border and fill all come from the message at
     * that index, each colour through Color.parseColor.
     */
    private void bindButton(InAppMessageDialog inAppMessageDialog, Button button, InAppMessage inAppMessage, int index) {
        button.setText(inAppMessage.getButtonText(index));
        button.setTextColor(Color.parseColor(inAppMessage.getButtonTextColor(index)));

        // Set background color and border stroke
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The stroke width is 5 pixels and is not scaled by screen density.
        drawable.setStroke(5, Color.parseColor(inAppMessage.getButtonBorderColor(index)));
        drawable.setColor(Color.parseColor(inAppMessage.getButtonBackgroundColor(index)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }

        // 버튼 클릭
        button.setOnClickListener(new ModalButtonClickListener(inAppMessage.campaignId, inAppMessage.getButtonActionId(index), inAppMessage.getButtonActionType(index),
                inAppMessage.getButtonActionUrl(index), inAppMessageDialog, () -> trackButtonClick(inAppMessage, index), dataSource));

    }

    /**
     * cancel() fires the cancel listener and then the dismissal, each of which reaches
     * dismissDialog, and dismissDialog is also called directly. Repeated calls only reset the flag
     * and send null again.
     */
    private void onCloseClicked(InAppMessageDialog inAppMessageDialog, IObserver<InAppMessageDialog> inAppMessageObserver, View view) {
        if (inAppMessageDialog != null) {
            inAppMessageDialog.cancel();
        }
        dismissDialog(inAppMessageObserver);
    }

    /**
     * Sends a click event for the image action, then stops the retry timer for any closing action
     * type; a non-closing type such as weblink leaves it running.
     */
    private void trackClick(InAppMessage inAppMessage) {

        HashMap<String, Object> action = new HashMap<>();
        action.put("abx:gf:action_id", inAppMessage.getImageClickActionId());
        action.put("abx:gf:event_type", MessageEventType.CLICK.label);
        action.put("abx:gf:campaign_id", inAppMessage.campaignId);
        AbxEvent event = new AbxEvent("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(action, CommonUtils.FixType.PREFIX),0,0);
        notifyObservers(event);

        if (ButtonAction.CLOSE.label.equals(inAppMessage.getImageClickActionType()) || ButtonAction.WEBLINK_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType())
                || ButtonAction.DEEPLINK_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType()) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType())) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }

    }

    /**
     * Works like trackClick, but with the action id and type of the button at buttonNo.
     */
    private void trackButtonClick(InAppMessage inAppMessage, int buttonNo) {

        HashMap<String, Object> action = new HashMap<>();
        action.put("abx:gf:event_type", MessageEventType.CLICK.label);
        action.put("abx:gf:action_id", inAppMessage.getButtonActionId(buttonNo));
        action.put("abx:gf:campaign_id", inAppMessage.campaignId);

        AbxEvent event = new AbxEvent("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(action, CommonUtils.FixType.PREFIX),0,0);

        notifyObservers(event);

        if (ButtonAction.CLOSE.label.equals(inAppMessage.getButtonActionType(buttonNo)) || ButtonAction.WEBLINK_AND_CLOSE.label.equals(inAppMessage.getButtonActionType(buttonNo))
                || ButtonAction.DEEPLINK_AND_CLOSE.label.equals(inAppMessage.getButtonActionType(buttonNo)) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.label.equals(inAppMessage.getButtonActionType(buttonNo))) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }

    }

    /**
     * Every close path ends here. The global flag is cleared so the next message can show, the
     * timer is stopped, and the dialog observer receives null in place of the dialog.
     */
    private void dismissDialog(IObserver<InAppMessageDialog> inAppMessageObserver) {
        AppState.Instance.getInstance().isInAppMessageShowing.getAndSet(false);
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (inAppMessageObserver != null) {
            inAppMessageObserver.update(null);
        }

    }

    private void onDialogDismissed(IObserver<InAppMessageDialog> inAppMessageObserver, DialogInterface dialogInterface) {
        dismissDialog(inAppMessageObserver);
    }

    /**
     * Events are delivered one after another on the calling thread, in the order the observers
     * were added.
     */
    private void notifyObservers(AbxEvent event) {
        for (IObserver<AbxEvent> observer : observers) observer.update(event);
    }

    private void onDialogCancelled(IObserver<InAppMessageDialog> inAppMessageObserver, DialogInterface dialogInterface) {
        dismissDialog(inAppMessageObserver);
    }
}
