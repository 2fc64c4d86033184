/*
 * Checks that the deeplink validator rejects an ad key it has seen before, or one whose click time
 * is more than seven days old. It also checks that an app link whose payload carries the used
 * marker set to true is rejected. Each test builds a fresh registry, and a validator's memory of
 * seen keys is read from that registry.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkValidatorTest {
    private static final long HOUR = 3600_000L;

    /**
     * Builds the event parameter map the validator reads, under the same two keys the SDK uses for
     * the ad key and the payload.
     */
    private static Map<String, Object> link(String adkey, String payload) {
        Map<String, Object> data = new HashMap<>();
        data.put("abx:deeplink_adkey", adkey);
        data.put("abx:deeplink_payload", payload);
        return data;
    }

    @Test
    public void anAdkeyIsAcceptedOnceAndOnlyWithinSevenDays() {
        DataRegistry registry = TestStores.registry();
        DeeplinkValidator validator = new DeeplinkValidator(registry);
        long now = System.currentTimeMillis();
        // Ad keys start with the click time in milliseconds, followed by a colon; this one was
        // clicked an hour ago.
        String fresh = (now - HOUR) + ":abc";

        assertFalse(validator.isRejected(link(fresh, null)));
        // The same key a second time is refused.
        assertTrue(validator.isRejected(link(fresh, null)));
        // A new validator over the same registry refuses it too, so seen keys are kept in the
        // registry and not in the validator.
        assertTrue(new DeeplinkValidator(registry).isRejected(link(fresh, null)));
        // An optional "ncpi:" prefix is skipped before the time. 167 hours is inside the 168-hour
        // window, while 169 hours in the next line is outside it.
        assertFalse(validator.isRejected(link("ncpi:" + (now - 167 * HOUR) + ":x", null)));
        assertTrue(validator.isRejected(link((now - 169 * HOUR) + ":old", null)));
        // A key without a leading number is rejected outright.
        assertTrue(validator.isRejected(link("no-time", null)));
    }

    @Test
    public void anAppLinkMarkedUsedIsRejected() {
        DeeplinkValidator validator = new DeeplinkValidator(TestStores.registry());
        // Only the value "true" rejects the link. "false", or no marker at all, lets it through.
        assertTrue(validator.isRejected(link(null, "https://app.example/p?is_used_abx_applink=true")));
        assertFalse(validator.isRejected(link(null, "https://app.example/p?is_used_abx_applink=false")));
        assertFalse(validator.isRejected(link(null, "https://app.example/p")));
    }
}
