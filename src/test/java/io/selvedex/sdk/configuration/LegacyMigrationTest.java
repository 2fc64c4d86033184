/*
 * Creates a database in the old layout under the name the SDK looks for, with a string_store table
 * and an events table, before starting the SDK. The first test checks that start copies the stored
 * strings into the config store and sends the stored events ahead of start_session with typed
 * params. It also checks that the stored uuid becomes the identity uuid and that both tables are
 * removed. The second test checks that empty tables leave the SDK's own generated uuid in place.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class LegacyMigrationTest extends SdkHost {
    @Test
    public void v1DataPresentAtStartIsMovedAndItsEventsAreSentOnce() throws Exception {
        SQLiteDatabase v1 = app.openOrCreateDatabase("abrix.v2.sql", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER, data TEXT)");
        // These three keys are the ones read back below: the first-open id and registration id
        // from the config store, and the uuid from the sent identity.
        v1.execSQL("INSERT INTO string_store VALUES ('last_firstopen_id', 'v1-first'), ('registration_id', 'v1-token'), ('uuid', 'v1-uuid')");
        // Parameters are bound in order to the two placeholders, giving event rows with ids 1 and
        // 2.
        v1.execSQL("INSERT INTO events VALUES (1, ?), (2, ?)", new Object[]{
                "{\"group\":\"custom\",\"event_name\":\"bought\",\"param\":{\"price\":\"3_l\"}}",
                "{\"group\":\"custom\",\"event_name\":\"left\"}"});
        // The database is closed so that the SDK opens it alone when it starts.
        v1.close();

        start(APP_KEY);
        CoreWrapper.event("after");
        List<JSONObject> events = events(4, 20);
        // The two stored events go out before this start's session and in row order.
        assertEquals(List.of("bought", "left", "start_session", "after"), names(events));
        // The stored value "3_l" is sent in the typed form long:3.
        assertEquals("long:3", events.get(0).getJSONObject("param").getString("price"));
        // A fresh install opens with first_open, as LifecycleTest shows; here the session opens as
        // basic_open.
        assertEquals("string:basic_open", events.get(2).getJSONObject("param").getString("abx:open_type"));
        assertEquals("v1-uuid", events.get(3).getJSONObject("common").getJSONObject("identity").getString("uuid"));
        DataRegistry registry = SdkController.getInstance().getConfigStore();
        assertEquals("v1-first", registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null));
        assertEquals("v1-token", registry.getString(DataKey.STRING_REGISTRATION_ID, null));
        SQLiteDatabase left = app.openOrCreateDatabase("abrix.v2.sql", Context.MODE_PRIVATE, null);
        // moveToFirst returns false when the query matches no row, so neither old table remains.
        assertFalse(left.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('events', 'string_store')", null).moveToFirst());
        left.close();
    }

    @Test
    public void aV1StoreWithoutAUuidKeepsTheCurrentOne() throws Exception {
        SQLiteDatabase v1 = app.openOrCreateDatabase("abrix.v2.sql", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER, data TEXT)");
        v1.close();

        start(APP_KEY);
        CoreWrapper.event("after");
        // Two events: start_session and "after". The empty tables add none.
        List<JSONObject> events = events(2, 20);
        String uuid = SdkController.getInstance().getConfigStore().getString(DataKey.STRING_UUID, null);
        // With no uuid to carry over, the SDK still has one of its own and sends it.
        assertNotNull(uuid);
        assertEquals(uuid, events.get(1).getJSONObject("common").getJSONObject("identity").getString("uuid"));
    }
}
