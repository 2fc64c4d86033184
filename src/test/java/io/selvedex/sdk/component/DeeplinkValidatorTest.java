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
        String fresh = (now - HOUR) + ":abc";

        // isUsable answers true when the link must be rejected.
        assertFalse(validator.isUsable(link(fresh, null)));
        assertTrue(validator.isUsable(link(fresh, null)));
        assertTrue(new DeeplinkValidator(registry).isUsable(link(fresh, null)));
        assertFalse(validator.isUsable(link("ncpi:" + (now - 167 * HOUR) + ":x", null)));
        assertTrue(validator.isUsable(link((now - 169 * HOUR) + ":old", null)));
        assertTrue(validator.isUsable(link("no-time", null)));
    }

    @Test
    public void anAppLinkMarkedUsedIsRejected() {
        DeeplinkValidator validator = new DeeplinkValidator(TestStores.registry());
        assertTrue(validator.isUsable(link(null, "https://app.example/p?is_used_abx_applink=true")));
        assertFalse(validator.isUsable(link(null, "https://app.example/p?is_used_abx_applink=false")));
        assertFalse(validator.isUsable(link(null, "https://app.example/p")));
    }
}
