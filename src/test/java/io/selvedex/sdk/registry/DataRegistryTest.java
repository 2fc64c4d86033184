/*
 * Checks DataRegistry over a KeyValueStore. Each entry carries a priority that decides whether a
 * put replaces the value already held. persist writes the held values to the store, and a new
 * registry on the same store reads them back typed. Listeners on a key fire only while
 * notifyEnabled is true. Values go in either as DataEntry objects or through the TestStores put
 * helper.
 */
package io.selvedex.sdk.registry;

import static io.selvedex.sdk.TestStores.LOGGER;
import static io.selvedex.sdk.TestStores.prefs;
import static io.selvedex.sdk.TestStores.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.storage.prefs.KeyValueStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRegistryTest {

    @Test
    public void aLowerPriorityIsDroppedAndAnEqualOrHigherOneReplaces() {
        DataRegistry registry = new DataRegistry(prefs(), LOGGER);
        // The third DataEntry argument is the priority and the last is the persistent flag.
        registry.put(new DataEntry(DataKey.STRING_APPKEY, "first", 5, "test", true));
        registry.put(new DataEntry(DataKey.STRING_APPKEY, "lower", 3, "test", true));
        assertEquals("first", registry.getString(DataKey.STRING_APPKEY, null));
        registry.put(new DataEntry(DataKey.STRING_APPKEY, "equal", 5, "test", true));
        assertEquals("equal", registry.getString(DataKey.STRING_APPKEY, null));
        registry.put(new DataEntry(DataKey.STRING_APPKEY, "higher", 7, "test", true));
        // Once 7 is held, the later put at 5 is dropped; while 5 was held, only a put at 5 or
        // above replaced it.
        registry.put(new DataEntry(DataKey.STRING_APPKEY, "back to 5", 5, "test", true));
        assertEquals("higher", registry.getString(DataKey.STRING_APPKEY, null));
    }

    @Test
    public void persistWritesOnlyAfterAPersistentPutAndValuesComeBackTyped() {
        KeyValueStore store = prefs();
        DataRegistry registry = new DataRegistry(store, LOGGER);
        registry.put(new DataEntry(DataKey.STRING_UUID, "u-1", 5, "test", false));
        registry.persist();
        // A non-persistent put followed by persist leaves the value out of the store.
        assertNull(new DataRegistry(store, LOGGER).getString(DataKey.STRING_UUID, null));

        put(registry, DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 30);
        put(registry, DataKey.DOUBLE_LOCATION_LAT, 37.5);
        put(registry, DataKey.BOOLEAN_IS_PUSH_ENABLE, true);
        put(registry, DataKey.STRING_PREV_ID, null);
        registry.increment(DataKey.LONG_EVENT_ORDER_NO);
        // Incrementing an unset long twice gives 1, then 2.
        assertEquals(2, registry.increment(DataKey.LONG_EVENT_ORDER_NO));
        registry.persist();

        DataRegistry reloaded = new DataRegistry(store, LOGGER);
        // After a later persistent put and persist, u-1 is read back too, so that persist also
        // wrote the earlier non-persistent value.
        assertEquals("u-1", reloaded.getString(DataKey.STRING_UUID, null));
        assertEquals(30, reloaded.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1));
        assertEquals(37.5, reloaded.getDouble(DataKey.DOUBLE_LOCATION_LAT), 0);
        assertTrue(reloaded.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE));
        assertEquals(2, reloaded.getLong(DataKey.LONG_EVENT_ORDER_NO, 0));
        // A stored null wins over the getter's default.
        assertNull(reloaded.getString(DataKey.STRING_PREV_ID, "default"));
        // A getter of another type reads the key as unset, and an absent flag is null.
        assertEquals(-1, reloaded.getInt(DataKey.LONG_EVENT_ORDER_NO, -1));
        assertFalse(reloaded.getBoolean(DataKey.STRING_UUID));
        assertNull(reloaded.getBooleanOrNull(DataKey.BOOLEAN_IS_MIGRATED));
    }

    @Test
    public void listenersHearTheirKeyOnlyOnceNotifyIsEnabled() {
        DataRegistry registry = new DataRegistry(prefs(), LOGGER);
        List<String> heard = new ArrayList<>();
        registry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE,
                (old, now) -> heard.add((old == null ? "none" : old.value) + "->" + now.value));
        put(registry, DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L);
        // With notifyEnabled false, the put is not heard.
        assertTrue(heard.isEmpty());

        registry.notifyEnabled = true;
        put(registry, DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L);
        put(registry, DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L);
        registry.put(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L, 1, "test", true));
        // Only the pause change from 0 to 1 is heard. all_stop is another key, and the priority-1
        // put of 0 adds nothing to what is heard.
        assertEquals(List.of("0->1"), heard);
    }
}
