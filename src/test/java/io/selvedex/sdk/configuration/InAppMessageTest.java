/*
 * Builds campaigns from a JSON template and serves them, together with a small PNG, from the test
 * server. The helpers then drive the SDK through its own queues. show logs the trigger event,
 * drain waits on the SDK's private in-app executor and then runs the main looper, and the latest
 * Robolectric dialog is what appeared. Results are checked in three places: fetch requests
 * (checksumsSent), in_app_message_action events split by type (actions), and the maps a click
 * observer collects in told.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.component.session.DailyFirstOpenTask;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * In-app messages as the SDK runs them: the app config turns them on, a session fetches them from
 * the stand-in (which also serves their image), an event shows the campaign it triggers, and taps
 * act. Each campaign here is triggered by an event of its own id.
 */
public class InAppMessageTest extends SdkHost {
    /**
     * Collects every map the in-app click observer receives. startWith registers the observer, so
     * only taps made after the app started are recorded.
     */
    private final List<HashMap<String, Object>> told = new ArrayList<>();

    @After
    public void closeMessages() {
        // Clears the shared showing flag after each test, since a dialog left open would stop the
        // next test's campaigns from opening.
        AppState.Instance.getInstance().isInAppMessageShowing.set(false);
    }

    /**
     * The arguments fill the placeholders by position: 1 is the id (used as campaign id, trigger
     * event name and text suffix), 2 the type, 3 the button action type, 4 the banner align, 5 the
     * per-session cap, and 6 the server URL for the image.
     */
    private String campaign(String id, String type, String action, String align, int perSession) {
        return """
            {"campaign_id": "%1$s", "type": "%2$s", "layout": "image_and_text", "portrait_available": true,
             "bg_style": {"bg_color": "#FFFFFF"}, "default_close_button": {"color": "#000000", "bg_color": "#CCCCCC"},
             "sticky_banner_option": {"align": "%4$s"}, "frequency_cap": {"per_session": %5$d},
             "contents": {"text": {"title": "Title %1$s", "title_color": "#000000", "body": "Body %1$s", "body_color": "#333333"},
               "buttons": [{"text": "Go", "text_color": "#000000", "border_color": "#000000", "bg_color": "#FFFFFF",
                 "action": {"id": "button-%1$s", "type": "%3$s", "arg": "https://example.com/%1$s"}}]},
             "start_datetime": 0, "end_datetime": 4102444800000,
             "triggers": [{"type": "event", "event_name": "%1$s", "priority": 1}],
             "images": [{"orientation": "portrait", "url": "%6$s/images/p.png",
               "click_action": {"id": "image-%1$s", "type": "close", "arg": "https://example.com/image"}}]}
            """.formatted(id, type, action, align, perSession, server.url());
    }

    /**
     * Replaces the server's in-app response for APP_KEY. It takes a checksum, a number of minutes
     * before the data expires, and campaigns joined into one JSON array (the array is empty when
     * none are given).
     */
    private void serve(String checksum, int minutesToExpiry, String... campaigns) {
        server.setInAppMessages(APP_KEY, "{\"checksum\": \"" + checksum + "\", \"minutes_to_expiry\": " + minutesToExpiry
                + ", \"in_app_messages\": [" + String.join(",", campaigns) + "]}");
    }

    /** The app config turns in-app messages on; the app starts and the session's fetch is stored. */
    private void startWith(String... campaigns) throws Exception {
        // A 4x2 RGB image is encoded as PNG so that the campaign image URL returns a real
        // decodable picture.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.setImage("p.png", png.toByteArray());
        serve("sum-1", 30, campaigns);
        server.setAppConfig(APP_KEY, "{\"in_app_message_active\": 1}");
        start(APP_KEY);
        // The fetch is known to be stored once the config store holds its checksum.
        awaitStored("sum-1");
        // The observer is added after start, so the test's own taps are the only entries in told.
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(told::add);
    }

    private void awaitStored(String checksum) throws InterruptedException {
        await(() -> checksum.equals(registry().getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null)), 20);
    }

    /**
     * All checksum and date values the tests read or write live in this store.
     */
    private static DataRegistry registry() {
        return SdkController.getInstance().getConfigStore();
    }

    /** Waits until the in-app work queued so far has run, then runs what it posted to the UI. */
    private static void drain() throws Exception {
        // Reflection reaches the repository's in-app executor so the test can wait on it.
        Field executor = RepositoryImpl.class.getDeclaredField("inAppMessageExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(SdkController.getInstance().domain)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // The in-app work posts its dialogs to the main thread, so the main looper is idled after
        // the executor has drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog show(String event) throws Exception {
        CoreWrapper.event(event);
        drain();
        // This is the latest dialog ever shown. If nothing new opened, it is an earlier dialog or
        // null, which is why some tests count shown dialogs instead.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the looper runs the UI work the click posted, such as dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DailyFirstOpenTask dailyTask() throws Exception {
        return new DailyFirstOpenTask(SdkController.getInstance().contextProvider.getDailyFirstOpenComponent());
    }

    /**
     * optString gives "" when no checksum was sent, which marks the first fetch.
     */
    private List<String> checksumsSent() {
        return server.requests().stream().filter(r -> r.path.equals("/inappmessage"))
                .map(r -> r.body.optString("checksum")).collect(Collectors.toList());
    }

    /** The in-app action events of one type, as "campaign/action id" pairs. */
    private List<String> actions(String type, int count) throws InterruptedException {
        // Waits until at least count action events of all types exist. Callers therefore pass the
        // total of impressions and clicks expected.
        await(() -> server.events("in_app_message_action").size() >= count, 20);
        return server.events("in_app_message_action").stream().map(e -> e.optJSONObject("param"))
                .filter(p -> p.optString("abx:gf:event_type").equals("string:" + type))
                .map(p -> p.optString("abx:gf:campaign_id").substring(7) + "/" + p.optString("abx:gf:action_id").replace("string:", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void aSessionFetchesAndStoresTheMessagesAndExpiredOnesAreFetchedAgainWithTheStoredChecksum() throws Exception {
        // Expiry 0 makes the first fetch expire at once, and no campaigns are served.
        serve("sum-1", 0);
        server.setAppConfig(APP_KEY, "{\"in_app_message_active\": 1}");
        start(APP_KEY);
        awaitStored("sum-1");
        assertEquals(List.of(""), checksumsSent());

        // The 60 s timer's task: what was fetched has expired (0 minutes), so it is fetched again.
        serve("sum-2", 30);
        // The 5 ms sleep makes sure the 0-minute expiry is strictly in the past before the task
        // checks it.
        Thread.sleep(5);
        dailyTask().run();
        awaitStored("sum-2");
        // The second run finds sum-2, which is still valid for 30 minutes, so it does not fetch.
        // The list therefore stays at two requests.
        dailyTask().run();
        drain();
        assertEquals(List.of("", "sum-1"), checksumsSent());
    }

    @Test
    public void withInAppMessagesOffNoneAreFetchedAndNoneShow() throws Exception {
        // The server has a campaign, but no app config turns in-app messages on.
        serve("sum-1", 30, campaign("promo", "modal", "close", "top", 0));
        start(APP_KEY);
        idle();
        assertNull(show("promo"));
        assertEquals(List.of(), checksumsSent());
    }

    @Test
    public void anEventShowsTheCampaignItTriggersOnTheResumedActivityOneAtATimeWithAnImpression() throws Exception {
        // Four campaigns, each triggered by its own id. Two use a dialog layout and two are
        // banners aligned top and bottom. The bottom banner's button uses weblink_and_close.
        startWith(campaign("full", "full_screen", "close", "top", 0), campaign("modal", "modal", "close", "top", 0),
                campaign("top", "sticky_banner", "close", "top", 0), campaign("bottom", "sticky_banner", "weblink_and_close", "bottom", 0));
        for (String id : List.of("full", "modal")) {
            Dialog dialog = show(id);
            assertTrue(dialog.isShowing());
            // The dialog wraps the resumed activity, which shows it was opened on the activity in
            // the foreground.
            assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
            assertEquals("Title " + id, ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_title)).getText().toString());
            tap(dialog, R.id.com_selvedex_inappmessage_fullscreen_close_button);
            assertFalse(dialog.isShowing());
        }
        for (String id : List.of("top", "bottom")) {
            Dialog banner = show(id);
            assertTrue(banner.isShowing());
            assertSame(activity, ((ContextWrapper) banner.getContext()).getBaseContext());
            assertEquals("Body " + id, ((TextView) banner.findViewById(R.id.com_selvedex_inappmessage_slideup_textview)).getText().toString());
            // The banner's align option becomes the window gravity.
            assertEquals(id.equals("top") ? Gravity.TOP : Gravity.BOTTOM, banner.getWindow().getAttributes().gravity);
            // A tap on the banner runs its button's action and closes it.
            View decor = banner.getWindow().getDecorView();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down followed by an up at (1, 1) on the decor view counts as a tap. It runs
                // the button action, not a close.
                shadowOf(decor).getOnTouchListener().onTouch(decor, MotionEvent.obtain(0, 0, action, 1, 1, 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(banner.isShowing());
        }

        // Two at once: the first opens and the second does not open over it.
        CoreWrapper.event("modal");
        CoreWrapper.event("top");
        drain();
        // Four dialogs were shown in the loop and only modal is added here. The top banner,
        // triggered while modal was open, never opened.
        assertEquals(5, ShadowDialog.getShownDialogs().size());
        assertEquals("Title modal", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.com_selvedex_inappmessage_title)).getText().toString());
        // The bottom banner's weblink_and_close opened its link, while the top banner's close
        // action started nothing.
        assertEquals("https://example.com/bottom", shadowOf(app).getNextStartedActivity().getDataString());
        // Seven action events are expected: five impressions (the blocked top banner has none) and
        // two banner clicks. Taps on the close button send no click event.
        assertEquals(List.of("full/", "modal/", "top/", "bottom/", "modal/"), actions("impression", 7));
        assertEquals("string:" + server.url() + "/images/p.png",
                server.events("in_app_message_action").get(0).getJSONObject("param").getString("abx:gf:image_url"));
        assertEquals(List.of("top/button-top", "bottom/button-bottom"), actions("click", 7));
        assertEquals(List.of("button-top", "button-bottom"), told.stream().map(t -> t.get("actionId")).collect(Collectors.toList()));
    }

    @Test
    public void eachButtonActionDoesWhatItSaysSendsAClickAndTellsTheClickObservers() throws Exception {
        List<String> actions = List.of("close", "deeplink_and_close", "weblink", "weblink_and_close", "dont_show_me_today_and_close");
        startWith(actions.stream().map(a -> campaign(a, "modal", a, "top", 0)).toArray(String[]::new));
        for (String action : actions) {
            Dialog dialog = show(action);
            tap(dialog, R.id.com_selvedex_inappmessage_fullscreen_button_single);
            // Every action except plain "weblink" closes the dialog.
            boolean closes = !action.equals("weblink");
            assertEquals(!closes, dialog.isShowing());
            Intent opened = shadowOf(app).getNextStartedActivity();
            // Only actions whose name contains "link" start an activity, with the button argument
            // as the data URI.
            assertEquals(action.contains("link") ? "https://example.com/" + action : null, opened == null ? null : opened.getDataString());
            assertEquals(Map.of("actionId", "button-" + action, "actionType", action, "actionArg", "https://example.com/" + action,
                    "isClosed", closes), told.get(told.size() - 1));
            if (!closes) {
                // A weblink dialog stays open, so it is closed with the close button before the
                // next campaign is shown.
                tap(dialog, R.id.com_selvedex_inappmessage_fullscreen_close_button);
            }
        }
        // Five entries, one per button tap. Close-button taps do not notify the observer.
        assertEquals(5, told.size());
        // Ten events in all: five impressions and five clicks, in the order the buttons were
        // tapped.
        assertEquals(actions.stream().map(a -> a + "/button-" + a).collect(Collectors.toList()), actions("click", 10));

        // "Don't show me today": its event shows nothing more today.
        show("dont_show_me_today_and_close");
        // Still five dialogs, so after its own action that campaign is not shown again the same
        // day.
        assertEquals(5, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anImageTapActsAndTheSessionCapHoldsUntilANewDayOrInitializeResetsIt() throws Exception {
        // A per-session cap of 1 lets the campaign show once per session.
        startWith(campaign("promo", "modal", "close", "top", 1));
        Dialog dialog = show("promo");
        // The served PNG is shown in the image view, whose click action is "close".
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview).getVisibility());
        tap(dialog, R.id.com_selvedex_inappmessage_fullscreen_imageview);
        assertFalse(dialog.isShowing());
        assertEquals(List.of(Map.of("actionId", "image-promo", "actionType", "close", "actionArg", "https://example.com/image",
                "isClosed", true)), told);

        show("promo");
        // The second event finds the cap reached, so no new dialog opens.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The daily task on a new day resets the caps.
        registry().put(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, "test", true));
        dailyTask().run();
        Dialog again = show("promo");
        assertTrue(again.isShowing());
        tap(again, R.id.com_selvedex_inappmessage_fullscreen_close_button);
        show("promo");
        // After the reset, one showing is allowed again and the next is blocked, giving two
        // dialogs in total.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // So does initialize when the app starts the SDK again.
        idle();
        // The controller is stopped and started again so that initialize runs anew. idle first
        // lets the pending work finish.
        CoreWrapper.stopController();
        start(APP_KEY);
        idle();
        drain();
        assertTrue(show("promo").isShowing());
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // Four action events: three impressions and the single image tap. The close-button tap
        // adds no click.
        assertEquals(List.of("promo/image-promo"), actions("click", 4));
    }

    @Test
    public void aBannerWithAColourTheParserRefusesIsNotShownAndOthersStillAre() throws Exception {
        // Shortening body_color to three hex digits makes the colour parser refuse the banner. The
        // other campaign stays valid.
        startWith(campaign("odd", "sticky_banner", "close", "top", 0).replace("#333333", "#333"), campaign("modal", "modal", "close", "top", 0));
        assertNull(show("odd"));
        // The refused banner leaves the showing flag clear, so the modal still opens.
        assertTrue(show("modal").isShowing());
    }
}
