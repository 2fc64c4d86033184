/*
 * Checks the order in which events reach the server when the controller starts before initialize.
 * An event called between startController and initialize is held and goes out after start_session.
 * Events from event() are sent in group "custom" and those from postAbxEvent in group "abx", with
 * their params kept.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.selvedex.sdk.SdkHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsTest extends SdkHost {
    @Test
    public void eventsReachTheServerInOrderAndACallBeforeInitializeWaitsForIt() throws Exception {
        CoreWrapper.startController(app);
        CoreWrapper.event("early");
        CoreWrapper.initialize(app, APP_KEY, SECRET_KEY);
        // onResume on a set-up Robolectric activity starts the session that produces
        // start_session.
        CoreWrapper.onResume(Robolectric.buildActivity(Activity.class).setup().get());
        CoreWrapper.event("purchase", new JSONObject().put("price", 3));
        CoreWrapper.postAbxEvent("login");
        CoreWrapper.postAbxEvent("share", new JSONObject().put("channel", "mail"));

        // Waits up to 20 seconds for all five events before reading them.
        List<JSONObject> events = events(5, 20);
        // "early" comes after start_session although it was called first, which shows it waited
        // for initialize.
        assertEquals(List.of("start_session", "early", "purchase", "login", "share"), names(events));
        assertEquals("custom", events.get(2).getString("group"));
        assertEquals(3, events.get(2).getJSONObject("param").getInt("price"));
        assertEquals("abx", events.get(4).getString("group"));
        assertEquals("mail", events.get(4).getJSONObject("param").getString("channel"));
    }
}
