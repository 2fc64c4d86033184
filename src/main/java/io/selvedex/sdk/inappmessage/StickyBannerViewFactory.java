/*
 * Shows an in-app message as a full-width banner dialog pinned to the top or bottom of an
 * activity, and reports its impression and clicks as AbxEvents. show inflates the layout and hands
 * showDialog to the UI thread. showDialog checks the shared AppState flag, binds the image, text,
 * colours and the first button's action, then shows the dialog, sets the flag and passes the
 * dialog to the caller's observer. When no image is ready, bindImage starts a retry timer kept in
 * the timer field, and the loader's executor fetches the image off the UI thread and posts the
 * rebind back. The dialog's cancel and dismiss listeners and the swipe handlers all call dismiss,
 * which clears the flag, stops the timer and sends null to the observer.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionNotifier;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StickyBannerViewFactory implements InAppMessageFactory{
    private final String alignment = "top";
    /**
     * Retry timer for a missing image, shared by bindImage, its background loader, trackImageClick
     * and dismiss; it is set to null once stopped so each of them can tell whether a retry is
     * still pending.
     */
    CountDownTimer timer;
    /**
     * Supplies the executor that image retries run on and the loadImageData lookup, and is also
     * handed to ModalButtonClickListener for image clicks.
     */
    InAppMessageImageLoader imageLoader;

    /**
     * SdkController is the one observer registered here, so each impression and click event
     * reaches it through notifyObservers.
     */
    public StickyBannerViewFactory(InAppMessageImageLoader imageLoader){
        observers.add(SdkController.getInstance());
        this.imageLoader = imageLoader;
    }

    /**
     * Fallback click action, kept when the first button's type matches none of the known labels.
     */
    private static void logUnknownButtonAction() {
        AbxLog.d("StickyBanner : unknown button action", true);
    }

    /**
     * Must run on the UI thread. Nothing is shown while another in-app message is flagged as
     * showing. A NullPointerException from a missing field or view, or an IllegalArgumentException
     * from a colour that Color.parseColor rejects, is logged and the message is dropped.
     */
    private void showDialog(Activity activity, View view, final IObserver observer, final InAppMessage inAppMessage) {
        // The flag is set only after dialog.show leaves the dialog showing, so a message that
        // failed to build does not block later ones.
        if (!AppState.Instance.getInstance().isInAppMessageShowing.get()) {
            try {
                final InAppMessageDialog dialog = new InAppMessageDialog(activity);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                // Both listeners route to dismiss(observer), and the swipe and click handlers
                // below call it again after cancel, so dismiss must cope with running more than
                // once for one close.
                dialog.setOnCancelListener(di -> onDialogCancel(observer, di));
                dialog.setOnDismissListener(di -> onDialogDismiss(observer, di));
                // Any other orientation, including undefined, uses the landscape image.
                boolean isImageLocatedPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                // bindImage either shows the bitmap for this orientation or, if it is null, shows
                // the progress layout and starts the retry timer, whose ticks do nothing until the
                // dialog is showing.
                bindImage(view, isImageLocatedPortrait, inAppMessage, dialog, activity);

                Runnable buttonAction = () -> logUnknownButtonAction();

                // Only button 0 is read. CLOSE closes and reports; DEEPLINK_AND_CLOSE, WEBLINK and
                // WEBLINK_AND_CLOSE open the URL; anything else, null included, keeps the logging
                // fallback. The choice is made once here and runs later from the banner's onClick.
                if (ButtonAction.CLOSE.label.equals(inAppMessage.getButtonActionType(0))) {
                    buttonAction = () -> handleCloseAction(dialog, inAppMessage);
                } else if (ButtonAction.DEEPLINK_AND_CLOSE.label.equals(inAppMessage.getButtonActionType(0))
                        || ButtonAction.WEBLINK.label.equals(inAppMessage.getButtonActionType(0))
                        || ButtonAction.WEBLINK_AND_CLOSE.label.equals(inAppMessage.getButtonActionType(0))) {
                    buttonAction = () -> handleLinkAction(inAppMessage, view);
                } else {
                    AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + inAppMessage.getButtonActionType(0) + "'", true);
                }
                // Copied into a final variable so the anonymous touch listeners below can capture
                // it.
                final Runnable clickAction = buttonAction;

                TextView slideUpview = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
                slideUpview.setText(inAppMessage.text);
                // Color.parseColor throws IllegalArgumentException on a string it does not
                // recognise, and the catch below turns that into a log with no dialog.
                slideUpview.setTextColor(Color.parseColor(inAppMessage.textColor));

                // setTextAlignment needs API 17. Below that, and for any textAlign other than the
                // three labels, the layout's own alignment stays. RIGHT and LEFT map to view end
                // and start, so they flip under a right-to-left layout.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(TextAlignment.CENTER.label.equals(inAppMessage.textAlign)) {
                        slideUpview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else if(TextAlignment.RIGHT.label.equals(inAppMessage.textAlign)) {
                        slideUpview.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    } else if(TextAlignment.LEFT.label.equals(inAppMessage.textAlign)) {
                        slideUpview.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                }

                LinearLayout lLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
                lLayout.setBackgroundColor(Color.parseColor(inAppMessage.backgroundColor));

                Window window;
                // Only the exact string top pins the banner to the top, and any other align value,
                // an empty one included, gives the bottom layout. The two branches differ only in
                // animation style and gravity.
                if("top".equals(inAppMessage.stickyBannerOption.optString("align"))) {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;

                    // A swipe either way cancels the banner, and a tap runs the chosen button
                    // action and then cancels it.
                    window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener() {
                        @Override
                        public void onSwipeLeft() {
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }

                        @Override
                        public void onSwipeRight() {
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }

                        @Override
                        public void onClick() {
                            // The button action runs before cancel, so its click event is reported
                            // before dismiss clears the showing flag.
                            super.onClick();
                            if(clickAction != null) {
                                clickAction.run();
                            }
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }
                    });

                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    // Dropping the dim flag and adding FLAG_NOT_TOUCH_MODAL lets touches outside
                    // the banner reach the activity underneath, so only the strip itself takes
                    // input.
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                } else {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;

                    window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener() {
                        @Override
                        public void onSwipeLeft() {
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }

                        @Override
                        public void onSwipeRight() {
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }

                        @Override
                        public void onClick() {
                            super.onClick();
                            if(clickAction != null) {
                                clickAction.run();
                            }
                            if(dialog != null) {
                                dialog.cancel();
                            }
                            dismiss(observer);
                        }
                    });

                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
                // Width fills the screen and height follows the content, which gives a strip
                // rather than a centred box.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();

                // If show did not leave the dialog showing, no flag, event or observer update
                // happens.
                if (dialog.isShowing()) {
                    // In this file the flag is set only here and cleared only by dismiss, and
                    // showDialog refuses new messages while it is true.
                    AppState.Instance.getInstance().isInAppMessageShowing.set(true);
                    HashMap<String, Object> eventBus = new HashMap<>();
                    eventBus.put("abx:gf:event_type", MessageEventType.IMPRESSION.label);
                    eventBus.put("abx:gf:campaign_id", inAppMessage.campaignId);
                    Integer messageSize;
                    // Image fields are added only if the bitmap for the current orientation was
                    // present at show time, so a message still waiting on its retry reports no
                    // url, download flag or size.
                    if(isImageLocatedPortrait) {
                        if(inAppMessage.portraitImage != null) {
                            eventBus.put("abx:gf:image_url", inAppMessage.portraitImageUrl);
                            eventBus.put("abx:gf:is_image_downloaded", inAppMessage.isPortraitImageDownloaded());
                            // On API 19 and later, getAllocationByteCount gives the bytes reserved
                            // for the bitmap, which can exceed getByteCount when a buffer is
                            // reused. For example, a 100 x 50 ARGB_8888 bitmap holds 100 * 50 * 4
                            // = 20000 bytes.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                messageSize = inAppMessage.portraitImage.getAllocationByteCount();
                            } else {
                                messageSize = inAppMessage.portraitImage.getByteCount();
                            }
                            eventBus.put("abx:gf:image_size", messageSize);
                        }
                    } else {
                        if(inAppMessage.landscapeImage != null) {
                            eventBus.put("abx:gf:image_url", inAppMessage.landscapeImageUrl);
                            eventBus.put("abx:gf:is_image_downloaded", inAppMessage.isLandscapeImageDownloaded());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                messageSize = inAppMessage.landscapeImage.getAllocationByteCount();
                            } else {
                                messageSize = inAppMessage.landscapeImage.getByteCount();
                            }
                            eventBus.put("abx:gf:image_size", messageSize);
                        }
                    }
                    // The keys carry the abx:gf: prefix, and the map goes through CommonUtils with
                    // FixType.PREFIX before it reaches each registered observer.
                    notifyObservers(new AbxEvent("abx", "in_app_message_action",
                            CommonUtils.parseValueWithDataType(eventBus, CommonUtils.FixType.PREFIX), 0, 0));
                    // The caller's observer receives the live dialog here and null from dismiss,
                    // so it can track whether a banner is up.
                    observer.update(dialog);
                } else {
                    return;
                }
            } catch (NullPointerException | IllegalArgumentException e) {
                // NullPointerException covers missing views, fields or the window, and
                // IllegalArgumentException covers bad colours. An exception before dialog.show
                // leaves nothing shown and the flag false.
                AbxLog.d("CreateInAppMessage : exception\n ".concat(String.valueOf(e)), true);
            }
        } else {
            AbxLog.d("InAppMessage already shown", true);
        }
    }

    /**
     * Must run on the UI thread. It is entered again from there when a retry finds the image and
     * when the default placeholder is tapped, so it has to handle both a present and a
     * still-missing bitmap.
     */
    private void bindImage(View view, boolean isImageLocatedPortrait, InAppMessage inAppMessage,
                           InAppMessageDialog dialog, Activity activity) {
        Bitmap image;
        if(isImageLocatedPortrait) {
            image = inAppMessage.portraitImage;
        } else {
            image = inAppMessage.landscapeImage;
        }
        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);
        if(image == null) {
            progressLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultLayout.setVisibility(View.GONE);
            // retries loading the image every 3 seconds while the dialog is showing
            timer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks before the dialog is shown, or after it closes, start no load.
                    if(dialog == null || !dialog.isShowing()) {
                        return;
                    } else {
                        // loadImage runs on the loader's executor, off the UI thread, so it writes
                        // the result into the message and then posts the view update with
                        // runOnUiThread.
                        imageLoader.executor.submit(() -> loadImage(inAppMessage, isImageLocatedPortrait, activity, view, dialog));
                    }
                }

                private void loadImage(InAppMessage inAppMessage, boolean isImageLocatedPortrait, Activity activity,
                                       View view, InAppMessageDialog dialog) {
                    // A null timer means dismiss, trackImageClick or an earlier success already
                    // stopped the retries, so a queued load is skipped.
                    if(timer == null) {
                        return;
                    }
                    // A null map means the image is still unavailable, and the next tick tries
                    // again.
                    HashMap<String, Object> map = imageLoader.loadImageData(inAppMessage.campaignId, isImageLocatedPortrait ? "portrait" : "landscape", true);
                    if(map != null) {
                        Bitmap bitmap = (Bitmap) map.get(MessageImageKey.IMAGE_BITMAP.label);
                        if(isImageLocatedPortrait) {
                            inAppMessage.portraitImage = bitmap;
                            inAppMessage.portraitImageUrl = (String) map.get(MessageImageKey.IMAGE_URL.label);
                            inAppMessage.portraitImageDownloaded = (Boolean) map.get(MessageImageKey.IS_DOWNLOADED.label);
                        } else {
                            inAppMessage.landscapeImage = bitmap;
                            inAppMessage.landscapeImageUrl = (String) map.get(MessageImageKey.IMAGE_URL.label);
                            inAppMessage.landscapeImageDownloaded = (Boolean) map.get(MessageImageKey.IS_DOWNLOADED.label);
                        }
                        // The click action stored with the image becomes the message's image click
                        // action, so bindImage can wire a listener to the new bitmap.
                        inAppMessage.setImageClickAction((String) map.get(MessageImageKey.CLICK_ACTION.label));
                        // updateImage reruns bindImage, which for a non-null bitmap hides the
                        // progress layout and also cancels the timer on the UI thread.
                        activity.runOnUiThread(() -> updateImage(view, isImageLocatedPortrait, inAppMessage, dialog, activity));
                        // One read of the field: the UI thread may clear it meanwhile.
                        CountDownTimer retryTimer = timer;
                        if(retryTimer != null) {
                            retryTimer.cancel();
                            timer = null;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // If the dialog is still up after 9 s, the placeholder replaces the spinner,
                    // and tapping it reruns bindImage, which starts a fresh retry cycle if the
                    // image is still missing.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> showDefaultImage(defaultLayout, progressLayout, imageView));
                        defaultLayout.setOnClickListener(clickedView -> bindImageOnUiThread(activity, view, isImageLocatedPortrait, inAppMessage, dialog, clickedView));
                    }
                    // The timer field still refers to this finished timer afterwards, so a load
                    // already queued on the executor still runs.
                    cancel();
                }

                private void showDefaultImage(FrameLayout defaultLayout, FrameLayout progressLayout, ImageView imageView) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                private void updateImage(View view, boolean isImageLocatedPortrait, InAppMessage inAppMessage, InAppMessageDialog dialog, Activity activity) {
                    bindImage(view, isImageLocatedPortrait, inAppMessage, dialog, activity);
                }

                private void bindImageOnUiThread(Activity activity, View view, boolean isImageLocatedPortrait, InAppMessage inAppMessage, InAppMessageDialog dialog, View view1) {
                    activity.runOnUiThread(() -> bindImage(view, isImageLocatedPortrait, inAppMessage, dialog, activity));
                }
            }.start();
        } else {
            // A bitmap is present, so any pending retry stops before the image is shown.
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
            progressLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(image);
            // The image gets a click listener only when the message carries an image click action
            // id, and ModalButtonClickListener is handed trackImageClick as a Runnable.
            if (inAppMessage.getImageClickActionId() != null) {
                imageView.setOnClickListener(new ModalButtonClickListener(inAppMessage.campaignId, inAppMessage.getImageClickActionId(),
                        inAppMessage.getImageClickActionType(), inAppMessage.getImageClickActionUrl(), dialog, () -> trackImageClick(inAppMessage), imageLoader));
            }
        }
    }

    /**
     * Dismisses the dialog, then reports a CLICK event for button 0 and posts its id, type and url
     * to ActionNotifier.
     */
    private void handleCloseAction(InAppMessageDialog dialog, InAppMessage inAppMessage) {
        dialog.dismiss();
        HashMap<String, Object> eventBus = new HashMap<>();
        eventBus.put("abx:gf:event_type", MessageEventType.CLICK.label);
        eventBus.put("abx:gf:campaign_id", inAppMessage.campaignId);
        eventBus.put("abx:gf:action_id", inAppMessage.getButtonActionId(0));
        notifyObservers(new AbxEvent("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(eventBus, CommonUtils.FixType.PREFIX), 0, 0));
        ActionNotifier.SingletonHolder.getInstance().postAction(inAppMessage.getButtonActionId(0), inAppMessage.getButtonActionType(0), inAppMessage.getButtonActionUrl(0), true);
    }

    /**
     * Reports the image click as a CLICK event. For the four closing action types it also stops
     * the retry timer.
     */
    private void trackImageClick(InAppMessage inAppMessage) {
        HashMap<String, Object> eventBus = new HashMap<>();
        eventBus.put("abx:gf:action_id", inAppMessage.getImageClickActionId());
        eventBus.put("abx:gf:event_type", MessageEventType.CLICK.label);
        eventBus.put("abx:gf:campaign_id", inAppMessage.campaignId);
        notifyObservers(new AbxEvent("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(eventBus, CommonUtils.FixType.PREFIX), 0, 0));
        if (ButtonAction.CLOSE.label.equals(inAppMessage.getImageClickActionType())
                || ButtonAction.WEBLINK_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType())
                || ButtonAction.DEEPLINK_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType())
                || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.label.equals(inAppMessage.getImageClickActionType())) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Reports the CLICK before opening the URL, so the event is sent even when no activity can
     * handle the intent. ActivityNotFoundException is only logged, and the action is posted to
     * ActionNotifier either way. The intent starts from the banner view's context.
     */
    private void handleLinkAction(InAppMessage inAppMessage, View view) {
        String url = inAppMessage.getButtonActionUrl(0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        HashMap<String, Object> eventBus = new HashMap<>();
        eventBus.put("abx:gf:event_type", MessageEventType.CLICK.label);
        eventBus.put("abx:gf:campaign_id", inAppMessage.campaignId);
        eventBus.put("abx:gf:action_id", inAppMessage.getButtonActionId(0));
        notifyObservers(new AbxEvent("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(eventBus, CommonUtils.FixType.PREFIX), 0, 0));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
        }
        ActionNotifier.SingletonHolder.getInstance().postAction(inAppMessage.getButtonActionId(0), inAppMessage.getButtonActionType(0), inAppMessage.getButtonActionUrl(0), true);
    }

    private void onDialogDismiss(IObserver observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    /**
     * Although this field is declared down here, its initializer runs before the constructor body,
     * so the constructor's add finds a ready list.
     */
    private List<IObserver<AbxEvent>> observers = new ArrayList<>();

    /**
     * Each observer is called in the order it was added, synchronously on the current thread.
     */
    private void notifyObservers(AbxEvent event) {
        for(IObserver<AbxEvent> observer : observers) {
            observer.update(event);
        }
    }

    private void onDialogCancel(IObserver observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    @Override
    public final void show(Activity activity, InAppMessage inAppMessage, IObserver<InAppMessageDialog> observer) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> showDialog(activity, view, observer, inAppMessage));
    }

    /**
     * Can run several times for one close. On each call it clears the flag, stops and drops any
     * retry timer, and sends null to the observer.
     */
    final void dismiss(IObserver<InAppMessageDialog> observer) {
        AppState.Instance.getInstance().isInAppMessageShowing.getAndSet(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(observer != null) {
            observer.update(null);
        }
    }
}
