/*
 * Tests gdprForgetMe. The erasure request to /opengdpr_requests carries the adid the SDK sent in
 * its first event and is sent once however often the call repeats. The call leaves the SDK
 * disabled, so later events are not sent. If the server is down when the call is made, the SDK is
 * still disabled and a later call delivers the erasure.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GdprTest extends SdkHost {
    @Test
    public void forgetMeSendsTheErasureOnceAndDisablesTheSdk() throws Exception {
        start(APP_KEY);
        // The adid is read from start_session's identity so the erasure's subject identity can be
        // matched against it.
        String adid = events(1, 20).get(0).getJSONObject("common").getJSONObject("identity").getString("adid");
        CoreWrapper.gdprForgetMe();
        idle();
        // The SDK counts as disabled once the first call has been processed, before the second
        // call is made.
        assertTrue(CoreWrapper.isSelvedexDisabled());
        CoreWrapper.gdprForgetMe();
        CoreWrapper.event("after");
        idle();

        List<JSONObject> erasures = server.bodies("/opengdpr_requests");
        assertEquals(1, erasures.size());
        JSONObject identity = erasures.get(0).getJSONArray("subject_identities").getJSONObject(0);
        assertEquals(adid, identity.getString("identity_value"));
        // The repeated call sends no second erasure, and "after" is dropped, so start_session is
        // the only event.
        assertEquals(List.of("start_session"), names(server.events()));
    }

    @Test
    public void anErasureTheServerDidNotGetIsSentAgainByTheNextCall() throws Exception {
        start(APP_KEY);
        idle();
        server.stop();
        CoreWrapper.gdprForgetMe();
        idle();
        // The request failed because the server was stopped, yet the context has already switched
        // to the disabled one.
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);

        startServer();
        CoreWrapper.gdprForgetMe();
        idle();
        CoreWrapper.gdprForgetMe();
        idle();
        // Two calls after the restart give one erasure. The first resends the request the server
        // never got and the second does not repeat it.
        assertEquals(1, server.bodies("/opengdpr_requests").size());
    }
}
