/*
 * Exercises ActionHistoryRepository on the Robolectric database with a fresh registry. Histories
 * saved from server JSON are marked synced, while push rows inserted locally are not. Cleanup
 * deletes synced rows, and deletes push rows older than a given timestamp.
 */
package io.selvedex.sdk.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionHistoryRepositoryTest {

    @SuppressWarnings("unchecked")
    private static List<ActionHistory> histories(io.selvedex.sdk.domain.model.Result<List<ActionHistory>> result) {
        return ((Success<List<ActionHistory>>) result).value;
    }

    @Test
    public void serverHistoriesAreStoredSyncedAndOnlySyncedRowsAreCleared() throws Exception {
        ActionHistoryRepository repository = new ActionHistoryRepository(RuntimeEnvironment.getApplication(), TestStores.registry());
        assertTrue(repository.saveActionHistories(new JSONArray("[{\"id\":\"h1\",\"type\":\"inbox\",\"contents\":{\"t\":1},"
                + "\"timestamp\":100,\"is_read\":true},{\"id\":\"h2\",\"type\":\"inbox\",\"timestamp\":200},"
                + "{\"id\":\"h3\",\"type\":\"other\",\"timestamp\":300}]")).isSucceeded());
        // Two unsynced push rows, at timestamps 50 and 500, bracket the server rows at 100, 200
        // and 300.
        repository.dbHelper.insertActionHistory("push1", "PUSH_ANDROID", "{}", 50, "c", 0, "s", "t", "", false, false);
        repository.dbHelper.insertActionHistory("push2", "PUSH_ANDROID", "{}", 500, "c", 0, "s", "t", "", false, false);

        List<ActionHistory> inbox = histories(repository.getActionHistoryByTypes(List.of("inbox")));
        assertEquals(2, inbox.size());
        // The query does not fix the order of h1 and h2, so h1 is picked out by id.
        ActionHistory first = inbox.get(0).historyId.equals("h1") ? inbox.get(0) : inbox.get(1);
        assertEquals("{\"t\":1}", first.contents);
        assertTrue(first.isServerSynced && first.isRead);
        assertEquals(1, histories(repository.getActionHistory(1, 1, List.of("inbox", "other"))).size());
        // The last server timestamp is 300, from h3; the local push row at 500 is not counted.
        assertEquals(300L, (long) ((Success<Long>) repository.getLastServerTimeStamp()).value);

        // Push data older than 300 is removed, so push1 at 50 goes and push2 at 500 stays.
        // Clearing synced rows then removes h1, h2 and h3, leaving only push2.
        repository.deleteOutdatedPushData(300);
        repository.clearSyncedActionHistory();
        List<ActionHistory> left = histories(repository.getActionHistoryByTypes(List.of("inbox", "other", "PUSH_ANDROID")));
        assertEquals(1, left.size());
        assertEquals("push2", left.get(0).historyId);
        assertFalse(left.get(0).isServerSynced);

        // Null input gives an Error result rather than throwing.
        assertTrue(repository.saveActionHistories(null) instanceof Error);
        assertTrue(repository.getActionHistoryByTypes(null) instanceof Error);
    }
}
