/*
 * Checks how the app config served for APP_KEY turns the SDK off. Each later start sees the config
 * the server holds at that moment. When that config sets pause or all_stop, the controller's
 * context becomes a DisabledSdkContext.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;

import java.util.List;

import org.junit.Test;

public class RemoteConfigTest extends SdkHost {
    @Test
    public void aPauseInALaterConfigDisablesTheSdkUntilTheConfigLiftsIt() throws Exception {
        start(APP_KEY);
        CoreWrapper.event("a");
        events(2, 20);
        server.setAppConfig(APP_KEY, "{\"pause\": 1}");
        start(APP_KEY);
        CoreWrapper.event("b");
        // Event b is sent while paused, so it never reaches the server; the final list holds only
        // start_session, a and c.
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);

        server.setAppConfig(APP_KEY, "{\"pause\": 0}");
        start(APP_KEY);
        CoreWrapper.event("c");
        assertEquals(List.of("start_session", "a", "c"), names(events(3, 20)));
    }

    @Test
    public void anAllStopInALaterConfigDisablesTheSdkAtEachLaterLaunchAndTheConfigIsNoLongerFetched() throws Exception {
        start(APP_KEY);
        events(1, 20);
        server.setAppConfig(APP_KEY, "{\"all_stop\": 1}");
        start(APP_KEY);
        CoreWrapper.event("b");
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);
        assertEquals(List.of("start_session"), names(server.events()));

        CoreWrapper.stopController();
        start(APP_KEY);
        CoreWrapper.event("c");
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);
        assertEquals(List.of("start_session"), names(server.events()));
        // Only the first two launches fetched the config. The launch after stopController fetches
        // none and still ends up disabled, so all_stop holds across a restart.
        assertEquals(2, server.requests().stream().filter(r -> r.path.startsWith("/config/")).count());
    }
}
