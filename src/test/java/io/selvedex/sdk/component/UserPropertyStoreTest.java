/*
 * Checks the rules the user property store applies to keys, and how its snapshot id and
 * persistence respond to changes. Operations are queued on an ActionCheck and applied with
 * applyChanges, which drains the queue. The result tells whether anything changed. A second store
 * over the same preferences shows what was saved.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.prefs.KeyValueStore;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPropertyStoreTest {

    @Test
    public void keysMustBeShortLowercaseAndNonEmptyAndHyphensBecomeUnderscores() {
        UserPropertyStore store = new UserPropertyStore(TestStores.prefs(), TestStores.LOGGER, TestStores.registry());
        ActionCheck check = new ActionCheck();
        // Empty, null, uppercase and 51-character keys are all expected to be dropped.
        check.put("", "string:empty");
        check.put(null, "string:null");
        check.put("Level", "string:upper");
        check.put("k".repeat(51), "string:long");
        check.put("user-tier", "string:gold");
        // Exactly 50 characters is accepted, so 50 is the inclusive limit.
        check.put("k".repeat(50), "long:50");

        assertTrue(store.applyChanges(check));
        // The operation queue is drained even when some operations are rejected.
        assertTrue(check.operations.isEmpty());
        // Only the hyphenated key, renamed to "user_tier", and the 50-character key remain.
        assertEquals(Map.of("user_tier", "string:gold", "k".repeat(50), "long:50"), store.getSnapshot().properties);
    }

    @Test
    public void theSnapshotIdTurnsOnlyOnAChangeAndPropertiesSurviveARestart() {
        KeyValueStore prefs = TestStores.prefs();
        DataRegistry registry = TestStores.registry();
        UserPropertyStore store = new UserPropertyStore(prefs, TestStores.LOGGER, registry);
        ActionCheck check = new ActionCheck();
        check.put("user_id", "string:u1");
        store.applyChanges(check);
        String firstId = store.getSnapshot().snapshotId;
        assertNotNull(firstId);

        // Putting the same key with the same value is not a change.
        check.put("user_id", "string:u1");
        assertFalse(store.applyChanges(check));
        assertEquals(firstId, store.getSnapshot().snapshotId);
        // A new store over the same preferences reads back the saved property.
        assertEquals(Map.of("user_id", "string:u1"),
                new UserPropertyStore(prefs, TestStores.LOGGER, registry).getSnapshot().properties);

        // A remove operation is queued directly with a null value.
        check.operations.offer(new ActionCheck.PropertyOperation(ActionCheck.PropertyAction.REMOVE, "user_id", null));
        assertTrue(store.applyChanges(check));
        // A real change gives a new snapshot id.
        assertNotEquals(firstId, store.getSnapshot().snapshotId);
        assertTrue(new UserPropertyStore(prefs, TestStores.LOGGER, registry).getSnapshot().properties.isEmpty());
    }
}
