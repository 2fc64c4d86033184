/*
 * Checks action history through CoreWrapper on a running SDK and the test server. It covers
 * fetching from the server, local queries and paging, deletes on both sides, local clearing, and
 * requests made by user id. Each call passes a completion that completes a future, and call waits
 * up to 20 seconds for it. Histories are seeded on the server under the adid taken from the first
 * uploaded event.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.server.AnalyticsApiServer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class ActionHistoryTest extends SdkHost {
    private static final List<String> TYPES = List.of("inbox", "PUSH_ANDROID");
    private String adid;

    @Test
    public void fetchedHistoriesAreStoredAndPagedLocally() throws Exception {
        startWithHistories();
        // The fetch returns the newest first by timestamp (300, 200, 100) and stores them locally.
        assertEquals(List.of("h3", "h2", "h1"), ids(call(c -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, c))));
        assertEquals(3, ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c))).size());
        // Filtering on the type "inbox" keeps only h2.
        assertEquals(List.of("h2"), ids(call(c -> CoreWrapper.getAllActionHistory(List.of("inbox"), c))));
        // Three stored histories: asking for 2 at 0 gives two, and asking for 2 at 2 gives the one
        // left over.
        assertEquals(2, ids(call(c -> CoreWrapper.getActionHistory(2, 0, TYPES, c))).size());
        assertEquals(1, ids(call(c -> CoreWrapper.getActionHistory(2, 2, TYPES, c))).size());
    }

    @Test
    public void aSyncThatFindsNothingCompletesWithNoHistories() throws Exception {
        start(APP_KEY);
        assertEquals(List.of(), ids(call(c -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, c))));
    }

    @Test
    public void deletesGoToTheServerAndTheLocalStore() throws Exception {
        startWithHistories();
        this.<List<ActionHistory>>call(c -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, c));
        assertTrue(this.<Empty>call(c -> CoreWrapper.deleteActionHistory(null, "h1", 100L, c)).isSucceeded());
        // Deleting h1 removes it on the server as well as locally, shown here and in the next
        // line.
        assertEquals(List.of("h2", "h3"), ids(server.histories(APP_KEY, adid)));
        assertEquals(List.of("h2", "h3"), sorted(ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c)))));

        assertTrue(this.<Empty>call(c -> CoreWrapper.deleteAllActionHistory(null, ActionHistoryIdType.ADID, c)).isSucceeded());
        assertEquals(List.of(), server.histories(APP_KEY, adid));
        assertEquals(List.of(), ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c))));
    }

    @Test
    public void clearingLocallyKeepsUnsyncedPushesUntilAllIsCleared() throws Exception {
        startWithHistories();
        this.<List<ActionHistory>>call(c -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, c));
        CoreWrapper.insertPushData("{\"notification_id\": 7, \"custom_alert\": {}, \"alert\": {\"title\": \"Hi\"}}");
        // The inserted push adds a fourth, local-only history.
        assertEquals(4, ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c))).size());

        assertTrue(this.<Empty>call(c -> CoreWrapper.clearSyncedActionHistoryInLocalDB(c)).isSucceeded());
        // Clearing synced histories keeps the local push, listed under the id "PUSH_ANDROID::7"
        // built from its type and notification id.
        assertEquals(List.of("PUSH_ANDROID::7"), ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c))));
        CoreWrapper.clearAllActionHistoryInLocalDB();
        assertEquals(List.of(), ids(call(c -> CoreWrapper.getAllActionHistory(TYPES, c))));
        // Local clearing never touches the server, which still holds its three histories.
        assertEquals(3, server.histories(APP_KEY, adid).size());
    }

    @Test
    public void aUserIdRequestNeedsALoginAndUsesItAndTheTokenGoesAsAuthorization() throws Exception {
        start(APP_KEY);
        List<Result<Empty>> results = new CopyOnWriteArrayList<>();
        CoreWrapper.deleteAllActionHistory(null, ActionHistoryIdType.USER_ID, results::add);
        // The local query is awaited before the results list is read.
        this.<List<ActionHistory>>call(c -> CoreWrapper.getAllActionHistory(TYPES, c));
        assertEquals(1, results.size());
        // With no user id saved, a user-id delete fails with the null-id error.
        assertEquals(ActionHistoryError.NULL_ID_ERROR.getErrorMessage(), ((Error<Empty>) results.get(0)).error.getMessage());

        // Saving a user_id property supplies the id that user-id requests use.
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1"));
        server.addHistory(APP_KEY, "u1", history("h9", "inbox", 900));
        assertEquals(List.of("h9"), ids(call(c -> CoreWrapper.fetchActionHistoryFromServer("token-1", ActionHistoryIdType.USER_ID, TYPES, c))));
        List<AnalyticsApiServer.Request> requests = server.requests();
        // The token passed to the fetch is sent as the authorization of the last request.
        assertEquals("token-1", requests.get(requests.size() - 1).authorization);
    }

    private void startWithHistories() throws Exception {
        start(APP_KEY);
        // The adid is read from the common.identity block of the first uploaded event, because the
        // server keys histories by it.
        adid = events(1, 20).get(0).getJSONObject("common").getJSONObject("identity").getString("adid");
        server.addHistory(APP_KEY, adid, history("h1", "PUSH_ANDROID", 100));
        server.addHistory(APP_KEY, adid, history("h2", "inbox", 200));
        server.addHistory(APP_KEY, adid, history("h3", "PUSH_ANDROID", 300));
    }

    private static JSONObject history(String id, String type, long timestamp) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("timestamp", timestamp)
                .put("contents", new JSONObject().put("title", id));
    }

    /**
     * Turns the callback API into a blocking call: the completion completes a future, and a get
     * that waits more than 20 seconds fails the test.
     */
    private <T> Result<T> call(Consumer<Completion<Result<T>>> job) throws Exception {
        CompletableFuture<Result<T>> result = new CompletableFuture<>();
        job.accept(result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }

    private static List<String> ids(Result<List<ActionHistory>> result) {
        // Fails with the result's text if it is not a success.
        assertTrue(String.valueOf(result), result.isSucceeded());
        return ((Success<List<ActionHistory>>) result).value.stream().map(h -> h.historyId).collect(Collectors.toList());
    }

    private static List<String> ids(List<JSONObject> histories) {
        // Server ids are sorted so comparisons do not depend on the server's order.
        return sorted(histories.stream().map(h -> h.optString("id")).collect(Collectors.toList()));
    }

    private static List<String> sorted(List<String> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }
}
