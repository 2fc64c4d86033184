/*
 * Writes a legacy SQLite database by hand and runs the migrator over it. Stored strings go into
 * the registry and the user property store, and stored events go to a recording sender. The test
 * then checks that a second run does nothing. The migrator reads the database through
 * LegacyDatabase.open, so writeV1Database must run first.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.core.SdkConfig;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyMigratorTest {
    /**
     * Collects every event the migrator hands to the sender, single or batched, in arrival order.
     */
    private final List<EventLog> sent = new ArrayList<>();
    /**
     * Counts dispatch calls, so the test can check that all legacy events are flushed in one go.
     */
    private int dispatches = 0;

    private final EventSender observer = new EventSender() {
        @Override
        public void addEvent(EventLog event) {
            sent.add(event);
        }

        @Override
        public void addEvents(DataResponse events) {
            sent.addAll(events.events);
        }

        @Override
        public void dispatch() {
            dispatches++;
        }

        @Override
        public void onSessionStart() {
        }

        @Override
        public void onSessionEnd() {
        }
    };

    /**
     * The property key limit is lowered inside the test on a shared singleton, so it is put back
     * to 100 to keep it from leaking into later tests.
     */
    @After
    public void restoreLimit() {
        SdkConfig.Instance.getInstance().maxPropertyKeys = 100;
    }

    /**
     * Creates the legacy file with a string_store table of key/value rows and an events table of
     * JSON rows. Values in the JSON carry a type suffix such as "_s" or "_l".
     */
    private static void writeV1Database(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("abrix.v2.sql", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        db.execSQL("CREATE TABLE events (id INTEGER, data TEXT)");
        String[][] values = {{"uuid", "v1-uuid"}, {"last_open_id", "v1-open"}, {"push_enable", "true"},
                {"abx:userProfile", "{\"a\":\"x\",\"b\":\"y\",\"c\":\"z\"}"}, {"user_snapshot_id", "v1-snap"}};
        for (String[] value : values) {
            db.execSQL("INSERT INTO string_store VALUES (?, ?)", value);
        }
        // The event name "first_s" and the parameter "5_l" show how suffixes convert: they become
        // "string:first" and "long:5". A value without a suffix, "a", stays as it is.
        db.execSQL("INSERT INTO events VALUES (1, ?)", new Object[]{"{\"event_name\":\"first_s\",\"param\":{\"n\":\"5_l\",\"s\":\"a\"}}"});
        db.execSQL("INSERT INTO events VALUES (2, ?)", new Object[]{"{\"event_name\":\"second_s\",\"param\":{\"e\":\"\"}}"});
        db.close();
    }

    @Test
    public void v1DataMovesOnceItsUuidOverwritingTheCurrentOneAndEveryEventIsSent() {
        Context context = RuntimeEnvironment.getApplication();
        writeV1Database(context);
        DataRegistry registry = TestStores.registry();
        // Seeds a uuid so the test can show that the legacy uuid overwrites it rather than being
        // skipped.
        TestStores.put(registry, DataKey.STRING_UUID, "current-uuid");
        UserPropertyStore properties = new UserPropertyStore(TestStores.prefs(), TestStores.LOGGER, registry);
        // Three legacy profile properties against a limit of 2, so only two may survive.
        SdkConfig.Instance.getInstance().maxPropertyKeys = 2;
        LegacyMigrator migrator = new LegacyMigrator(registry, properties, LegacyDatabase.open(context), observer);

        assertTrue(migrator.migrate());
        assertEquals("v1-uuid", registry.getString(DataKey.STRING_UUID, null));
        assertEquals("v1-open", registry.getString(DataKey.STRING_LAST_OPEN_ID, null));
        assertTrue(registry.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE));
        // The profile held three keys, and the limit of 2 caps what is kept.
        assertEquals(2, properties.getSnapshot().properties.size());
        assertEquals(2, sent.size());
        assertEquals("string:first", sent.get(0).eventName);
        assertEquals("long:5", sent.get(0).params.get("n"));
        assertEquals("a", sent.get(0).params.get("s"));
        assertEquals("string:second", sent.get(1).eventName);
        // Both legacy events arrive through one dispatch.
        assertEquals(1, dispatches);

        // Migration drops the legacy tables, so the next migrate finds nothing and returns false.
        assertFalse(migrator.legacyDatabase.hasLegacyTables());
        assertFalse(migrator.migrate());
        // The migration leaves the last deeplink id unset.
        assertNull(registry.getString(DataKey.STRING_LAST_DEEPLINK_ID, null));
    }
}
