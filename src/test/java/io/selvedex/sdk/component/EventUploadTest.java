/*
 * Runs the full SDK against the test server from the host class and checks upload batching. With a
 * count interval of 3, events are held until three are queued and then go up in one request. Once
 * a one-second time interval is set, a lone event is sent on the timer.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.List;

import org.junit.Test;

public class EventUploadTest extends SdkHost {
    @Test
    public void eventsWaitForTheCountIntervalThenGoUpInOneBatchOrGoUpOnTheTimer() throws Exception {
        CoreWrapper.setCountInterval(3);
        start(APP_KEY);
        CoreWrapper.event("a");
        idle();
        // Only two events are queued here (start_session and "a"), which is below the count of 3.
        assertEquals(List.of(), server.events());
        CoreWrapper.event("b");
        idle();
        // The third event releases all three in the order they were queued, and the next line
        // confirms they went in one request.
        assertEquals(List.of("start_session", "a", "b"), names(server.events()));
        assertEquals(1, server.bodies("/events/").size());

        CoreWrapper.setTimeInterval(1);
        CoreWrapper.event("c");
        // Only one event is pending, so reaching the server shows the timer sent it without
        // hitting the count.
        assertEquals("c", events(4, 5).get(3).getString("event_name"));
    }
}
