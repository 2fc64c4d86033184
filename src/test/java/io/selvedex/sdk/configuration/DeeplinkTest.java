/*
 * Drives deeplinks through CoreWrapper on a running SDK and checks what reaches the server and the
 * observers. It also checks which tracking parameters are removed from the link. A tracked link
 * carries a click time and ad key in abx_tid plus a tracker id. The validator then keeps repeats
 * and links older than seven days from being sent.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DeeplinkTest extends SdkHost {
    private static final long DAY = 24 * 3600_000L;

    private static String link(String path, long clicked) {
        return "myapp://shop/" + path + "?id=7&abx_tid=" + clicked + ":ad-" + path + "&abx_tracker_id=tr1";
    }

    @Test
    public void aTrackedLinkSendsDeeplinkOpenOnceTellsTheObserversAndIsStripped() throws Exception {
        List<String> opened = new ArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(opened::add);
        start(APP_KEY);
        // Waits for start_session, so the deeplink events that follow come after it.
        events(1, 20);
        String shoes = link("shoes", System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shoes));
        CoreWrapper.deeplinkWithIntent(intent);
        // The same link again repeats its ad key and is dropped.
        CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shoes)));
        String hatsLink = link("hats", System.currentTimeMillis());
        Activity hats = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(hatsLink))).setup().get();
        // A link arriving through an activity's intent counts as well.
        CoreWrapper.deeplink(hats);
        // Clicked eight days ago, beyond the seven-day window, so no event is sent.
        CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link("old", System.currentTimeMillis() - 8 * DAY))));
        CoreWrapper.event("after");

        List<JSONObject> events = events(4, 20);
        // "after" lands behind both deeplink events, which shows the repeated and the old links
        // added nothing.
        assertEquals(List.of("start_session", "deeplink_open", "deeplink_open", "after"), names(events));
        JSONObject param = events.get(1).getJSONObject("param");
        assertEquals("string:" + shoes, param.getString("abx:deeplink_payload"));
        assertTrue(param.getString("abx:deeplink_adkey").endsWith(":ad-shoes"));
        assertTrue(events.get(2).getJSONObject("param").getString("abx:deeplink_payload").contains("/hats?"));
        // Observers get the full link, with its tracking parameters, but only for accepted links.
        assertEquals(List.of(shoes, hatsLink), opened);
        // The tracking parameters are removed from the intent's own data.
        assertEquals("myapp://shop/shoes?id=7", intent.getDataString());
        assertEquals("myapp://shop/shoes?id=7", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse(shoes)).toString());
    }

    @Test
    public void anAppOpenedFromATrackedLinkStartsADeeplinkSession() throws Exception {
        List<String> opened = new ArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(opened::add);
        CoreWrapper.startController(app);
        // Not the first session since install.
        SdkController.getInstance().getConfigStore().put(new DataEntry(DataKey.STRING_LAST_FIRSTOPEN_ID, "earlier", 5, "test", true));
        CoreWrapper.initialize(app, APP_KEY, SECRET_KEY);
        String shoes = link("shoes", System.currentTimeMillis());
        activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(shoes))).setup().get();
        CoreWrapper.deeplink(activity);
        // The deeplink is given before onResume, so the session opens from it.
        CoreWrapper.onResume(activity);
        CoreWrapper.event("after");

        List<JSONObject> events = events(2, 20);
        // The deeplink rides on start_session as its open type and payload, and no separate
        // deeplink_open event is sent.
        assertEquals(List.of("start_session", "after"), names(events));
        JSONObject param = events.get(0).getJSONObject("param");
        assertEquals("string:deeplink_open", param.getString("abx:open_type"));
        assertEquals("string:" + shoes, param.getString("abx:deeplink_payload"));
        assertEquals(List.of(shoes), opened);
    }

    @Test
    public void anAppLinkIsMarkedUsedAndOnceMarkedIsRefused() throws Exception {
        start(APP_KEY);
        events(1, 20);
        // The host is built from the app key under the app link domain.
        String appLink = "https://" + APP_KEY + ".applink.example/sale?id=3";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        CoreWrapper.deeplinkWithIntent(intent);
        idle();
        // Once handled, the link in the intent carries the used marker set to true.
        assertEquals(appLink + "&is_used_abx_applink=true", intent.getDataString());
        // Re-sending the marked link is refused, so only one deeplink_open appears.
        CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, intent.getData()));
        CoreWrapper.event("after");
        assertEquals(List.of("start_session", "deeplink_open", "after"), names(events(3, 20)));
        // For the plain app link, the helper returns the same string as the marked intent data.
        assertEquals(intent.getDataString(), CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse(appLink)).toString());
    }

    @Test
    public void trackingValuesWithAnEncodedHashOrARegexCharacterAreStrippedToo() throws Exception {
        start(APP_KEY);
        events(1, 20);
        // The ad key contains "(" and the tracker id contains "%23", and both are still removed
        // whole.
        String link = "myapp://shop/shoes?id=7&abx_tid=" + System.currentTimeMillis() + ":ad(1&abx_tracker_id=tr%231";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        CoreWrapper.deeplinkWithIntent(intent);
        idle();
        assertEquals("myapp://shop/shoes?id=7", intent.getDataString());
        assertEquals("myapp://shop/shoes?id=7", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse(link)).toString());
    }
}
