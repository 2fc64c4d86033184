/*
 * Checks how user properties and ci values are stored in the current property model and sent to
 * the server. Saves made with an event send user_property_changed, and the next event carries the
 * stored values. Saves made without an event and clearing send nothing. The model keeps at most
 * getPropertyMaxSize keys.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class UserPropertiesTest extends SdkHost {
    @Test
    public void savedPropertiesChangeTheModelAndGoUpWithTheNextEvent() throws Exception {
        start(APP_KEY);
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1").put("tier", "gold"));
        CoreWrapper.saveCi(new JSONObject().put("grade", 3));
        CoreWrapper.event("buy");
        idle();

        // Values are stored with a type prefix, and ci keys get the abxwalterci_ prefix, so the
        // int 3 from saveCi is stored under abxwalterci_grade as long:3.
        assertEquals(Map.of("user_id", "string:u1", "tier", "string:gold", "abxwalterci_grade", "long:3"),
                CoreWrapper.getCurrentUserPropertyModel().properties);
        assertTrue(CoreWrapper.isLoginIdExist("u1"));
        assertFalse(CoreWrapper.isLoginIdExist("u2"));
        List<JSONObject> events = events(4, 20);
        // Each of the two saves sends one user_property_changed event before buy.
        assertEquals(List.of("start_session", "user_property_changed", "user_property_changed", "buy"), names(events));
        JSONObject buy = events.get(3);
        // In the event, user_id sits under the abx: prefix, while other properties and ci keys sit
        // under c:.
        assertEquals("string:u1", buy.getJSONObject("user_properties").getString("abx:user_id"));
        assertEquals("string:gold", buy.getJSONObject("user_properties").getString("c:tier"));
        assertEquals("long:3", buy.getJSONObject("ci").getString("c:grade"));
    }

    @Test
    public void withoutEventAndClearingSendNoEventAndTheKeyLimitDropsTheRest() throws Exception {
        start(APP_KEY);
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("tier", "gold"));
        idle();
        JSONObject many = new JSONObject();
        // getPropertyMaxSize new keys are added on top of tier, one more key than the model may
        // hold.
        for (int i = 0; i < CoreWrapper.getPropertyMaxSize(); i++) {
            many.put("k" + i, i);
        }
        CoreWrapper.saveUserPropertyWithoutEvent(many);
        idle();
        // The model stays at the limit and still holds tier, so a key arriving once the limit is
        // reached is the one dropped.
        assertEquals(CoreWrapper.getPropertyMaxSize(), CoreWrapper.getCurrentUserPropertyModel().properties.size());
        assertEquals("string:gold", CoreWrapper.getCurrentUserPropertyModel().properties.get("tier"));

        CoreWrapper.clearUserProperties();
        CoreWrapper.event("after");
        idle();
        assertTrue(CoreWrapper.getCurrentUserPropertyModel().properties.isEmpty());
        List<JSONObject> events = events(2, 20);
        // Clearing sends no event, so only start_session and after reach the server, and after
        // carries an empty user_properties object.
        assertEquals(List.of("start_session", "after"), names(events));
        assertEquals(0, events.get(1).getJSONObject("user_properties").length());
    }
}
