/*
 * Drives the SDK through the CoreWrapper facade against the test server set up by SdkHost, and
 * checks push state and push traffic. Each test calls start with APP_KEY first and then makes
 * wrapper calls. It then calls idle or collects the events the server received through events, and
 * reads values back through the wrapper's getters. The first test checks that each push switch is
 * stored and also sends set_push. The second checks that notification settings read back
 * unchanged. The third covers tracking a push open, duplicate notification ids and stored push
 * history.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class PushTest extends SdkHost {
    @Test
    public void pushSwitchesAreStoredAndEachSendsSetPush() throws Exception {
        start(APP_KEY);
        CoreWrapper.setRegistrationID("token-1");
        CoreWrapper.updatePushEnable(true);
        CoreWrapper.updateOsPushEnable(true);
        // Four events are expected: the start_session from start, then one set_push for each of
        // the three push calls above, so setting the registration id sends one as well.
        List<JSONObject> events = events(4, 20);
        assertEquals(List.of("start_session", "set_push", "set_push", "set_push"), names(events));
        assertEquals("token-1", CoreWrapper.getRegistrationID());
        assertTrue(CoreWrapper.getPushEnable());
        assertTrue(CoreWrapper.getOsPushEnable());
        // The last set_push comes after all three calls, so its identity already holds the
        // registration id and the push flag set before it.
        JSONObject identity = events.get(3).getJSONObject("common").getJSONObject("identity");
        assertEquals("token-1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("is_push_enable"));
    }

    @Test
    public void eachNotificationSetterIsReadBackByItsGetters() throws Exception {
        start(APP_KEY);
        CoreWrapper.setPushIconStyle("ic_small", "ic_large", 0xFF112233);
        CoreWrapper.setNotificationChannel("News", "Daily news", 4, false);
        CoreWrapper.setNotificationOption(1, -1);
        CoreWrapper.setStackingNotificationOption(true, false, "Title", "Text", "Summary", "Big title");
        CoreWrapper.setStopPopUpFlag(true);
        // No event is awaited after these setters, so idle is called before the getters read the
        // values back.
        idle();
        assertEquals("ic_small", CoreWrapper.getSmallIconName());
        assertEquals("ic_large", CoreWrapper.getLargeiconName());
        assertEquals(0xFF112233, CoreWrapper.getARGB());
        assertEquals("News", CoreWrapper.getNotificationChannelName());
        assertEquals("Daily news", CoreWrapper.getNotificationChannelDescription());
        assertEquals(4, CoreWrapper.getImportance());
        // The vibrate flag passed as false to setNotificationChannel reads back as the int 0.
        assertEquals(0, CoreWrapper.getNotificationChannelVibrate());
        assertEquals(1, CoreWrapper.getPriority());
        // setNotificationOption(1, -1) reads back as priority 1 and visibility -1, in argument
        // order.
        assertEquals(-1, CoreWrapper.getVisibility());
        assertTrue(CoreWrapper.getUseStacking());
        assertFalse(CoreWrapper.getUseTitleforStacking());
        assertEquals("Title", CoreWrapper.getStackingContentTitle());
        assertEquals("Text", CoreWrapper.getStackingContentText());
        assertEquals("Summary", CoreWrapper.getStackingBigContentSummaryText());
        assertEquals("Big title", CoreWrapper.getStackingBigContentTitle());
        assertTrue(CoreWrapper.getStopPopUpFlag());
    }

    @Test
    public void aPushOpenIsTrackedANotificationIdIsSeenOnceAndPushDataIsKeptAsHistory() throws Exception {
        start(APP_KEY);
        idle();
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "c1"));
        List<JSONObject> events = events(2, 20);
        assertEquals("open_push", events.get(1).getString("event_name"));
        // Event parameters reach the server with a type prefix on the value, so the string c1
        // arrives as string:c1.
        assertEquals("string:c1", events.get(1).getJSONObject("param").getString("campaign"));

        // The first check of id 5 reports it as new. After idle the same id reads as a duplicate,
        // while id 6 is still new.
        assertFalse(CoreWrapper.checkDuplicatedNotification(5));
        idle();
        assertTrue(CoreWrapper.checkDuplicatedNotification(5));
        assertFalse(CoreWrapper.checkDuplicatedNotification(6));

        CoreWrapper.insertPushData("{\"notification_id\": 7, \"custom_alert\": {\"en\": {\"title\": \"Hello\"}}}");
        CompletableFuture<Result<List<ActionHistory>>> pushes = new CompletableFuture<>();
        CoreWrapper.getAllActionHistory(List.of("PUSH_ANDROID"), pushes::complete);
        // The cast assumes the history query succeeded; an Error result would fail here with a
        // ClassCastException.
        ActionHistory push = ((Success<List<ActionHistory>>) pushes.get(20, TimeUnit.SECONDS)).value.get(0);
        // The history id joins the PUSH_ANDROID type and the payload's notification_id with a
        // double colon, giving PUSH_ANDROID::7. The contents carry the title from the custom_alert
        // entry.
        assertEquals("PUSH_ANDROID::7", push.historyId);
        assertEquals("Hello", new JSONObject(push.contents).getString("title"));
    }
}
