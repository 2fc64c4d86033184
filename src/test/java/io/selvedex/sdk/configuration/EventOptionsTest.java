/*
 * Runs three CoreWrapper options against a started SDK and reads the results back from the events
 * the test server received. The three options are a batch of attribute sets posted under one name,
 * a location set between two events, and background tasks queued both with and without order. Each
 * test calls start first, so the first received event is always start_session. events(n, s) then
 * waits up to s seconds for n events.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class EventOptionsTest extends SdkHost {
    @Test
    public void postSameAbxEventSendsEachAttributeSetAsItsOwnPagedEvent() throws Exception {
        start(APP_KEY);
        CoreWrapper.postSameAbxEvent("view_item", List.of(new JSONObject().put("sku", "a"), new JSONObject().put("sku", "b")));
        // Three events are expected: start_session plus one view_item per attribute set. The sets
        // are paged in list order, so "a" gets page long:1 and "b" gets page long:2.
        List<JSONObject> events = events(3, 20);
        assertEquals(List.of("start_session", "view_item", "view_item"), names(events));
        assertEquals("a", events.get(1).getJSONObject("param").getString("sku"));
        assertEquals("long:1", events.get(1).getJSONObject("param").getString("abx:page"));
        assertEquals("b", events.get(2).getJSONObject("param").getString("sku"));
        assertEquals("long:2", events.get(2).getJSONObject("param").getString("abx:page"));
    }

    @Test
    public void aLocationGoesWithTheEventsAfterIt() throws Exception {
        start(APP_KEY);
        CoreWrapper.event("before");
        CoreWrapper.setLocation(37.5, 127.25);
        CoreWrapper.event("after");
        List<JSONObject> events = events(3, 20);
        // setLocation only affects events recorded after it, so "before" has a null location and
        // "after" has the coordinates.
        assertTrue(events.get(1).isNull("location"));
        JSONObject location = events.get(2).getJSONObject("location");
        // A delta of 0 demands the exact doubles back. 37.5 and 127.25 are exactly representable,
        // so a round trip through JSON keeps them.
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.25, location.getDouble("lng"), 0);
    }

    @Test
    public void backgroundTasksRunInOrderOrAtOnce() throws Exception {
        start(APP_KEY);
        // idle lets the start work settle before the tasks are queued, so the latch measures only
        // the two submitted tasks.
        idle();
        CountDownLatch ran = new CountDownLatch(2);
        CoreWrapper.runInBackGroundWithoutOrder(ran::countDown);
        CoreWrapper.runInBackGroundInOrder(ran::countDown);
        // The latch starts at 2 and each task counts it down once. await is true only if both the
        // unordered task and the ordered task ran within ten seconds.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
