/*
 * Checks what start leaves behind for different app keys and server app configs. A known key makes
 * the live facade the SDK's context. A key the server refuses, or a config with pause set, leaves
 * the disabled context, and the config fetch is then the only request. A config's blocked_events
 * list drops matching events. requests() reduces each recorded request to "METHOD path" so whole
 * request sequences can be compared.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class InitializeTest extends SdkHost {
    @Test
    public void aKnownAppKeyMakesTheSdkLive() throws Exception {
        start(APP_KEY);
        idle();
        // abxContext holds whichever implementation start chose: the facade here,
        // DisabledSdkContext in the failure cases below.
        assertTrue(SdkController.getInstance().abxContext instanceof SelvedexFacade);
    }

    @Test
    public void anAppKeyTheServerRefusesLeavesTheSdkDisabledAndLaterCallsDoNothing() throws Exception {
        start("unknown0000000000000aa");
        CoreWrapper.event("purchase");
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);
        // Only the config fetch happened. The event logged after start sent nothing, and no in-app
        // or session request followed.
        assertEquals(List.of("GET /config/unknown0000000000000aa"), requests());
    }

    @Test
    public void theAppConfigsBlockedEventsAreDropped() throws Exception {
        server.setAppConfig(APP_KEY, "{\"blocked_events\": [\"custom:cheat\"]}");
        start(APP_KEY);
        CoreWrapper.event("cheat");
        CoreWrapper.event("fair");
        // The entry "custom:cheat" drops the custom event named cheat, so "fair" follows
        // start_session directly.
        assertEquals(List.of("start_session", "fair"), names(events(2, 20)));
    }

    @Test
    public void anAppConfigThatPausesLeavesTheSdkDisabled() throws Exception {
        server.setAppConfig(APP_KEY, "{\"pause\": 1}");
        start(APP_KEY);
        CoreWrapper.event("fair");
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);
        // Like a refused key, pause stops everything after the config fetch.
        assertEquals(List.of("GET /config/" + APP_KEY), requests());
    }

    private List<String> requests() {
        return server.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }
}
