/*
 * Checks deleteUserDataAndStopSDK and restartSDK on a running SDK. A delete the server accepts
 * fires the success callback; one it refuses fires the failure callback. Either way the
 * controller's context becomes DisabledSdkContext. After restartSDK, the server's app config
 * decides whether the SDK comes back.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DeleteRestartTest extends SdkHost {
    @Test
    public void aDeleteTheServerTakesCallsSuccessAndStopsTheSdkAndARestartBringsItBack() throws Exception {
        start(APP_KEY);
        CoreWrapper.event("buy");
        events(2, 20);
        // One latch per callback, so the test can see which callback fired and that the other did
        // not.
        CountDownLatch deleted = new CountDownLatch(1), refused = new CountDownLatch(1);
        CoreWrapper.deleteUserDataAndStopSDK(null, deleted::countDown, refused::countDown);
        assertTrue(deleted.await(20, TimeUnit.SECONDS));
        idle();
        assertEquals(1, refused.getCount());
        // After the delete, the server holds none of the user's events.
        assertEquals(List.of(), server.events());
        assertTrue(CoreWrapper.isSelvedexDisabled());
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);

        CountDownLatch restarted = new CountDownLatch(1);
        CoreWrapper.restartSDK(null, restarted::countDown, null);
        assertTrue(restarted.await(20, TimeUnit.SECONDS));
        idle();
        CoreWrapper.event("back");
        idle();
        // Restarting swaps the context back to SelvedexFacade, and only the new event reaches the
        // server.
        assertTrue(SdkController.getInstance().abxContext instanceof SelvedexFacade);
        assertEquals(List.of("back"), names(events(1, 20)));
        CompletableFuture<Result<List<ActionHistory>>> histories = new CompletableFuture<>();
        CoreWrapper.getAllActionHistory(List.of("inbox"), histories::complete);
        // Local action history still answers after the restart.
        assertTrue(histories.get(20, TimeUnit.SECONDS).isSucceeded());
    }

    @Test
    public void aRefusedDeleteCallsFailureAndStopsTheSdkAndTheConfigStillRulesAfterARestart() throws Exception {
        start(APP_KEY);
        idle();
        // After this call the delete request is refused, so the failure path runs.
        replaceServer();
        CountDownLatch deleted = new CountDownLatch(1), refused = new CountDownLatch(1);
        CoreWrapper.deleteUserDataAndStopSDK(null, deleted::countDown, refused::countDown);
        assertTrue(refused.await(20, TimeUnit.SECONDS));
        idle();
        assertEquals(1, deleted.getCount());
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);

        // An all_stop config keeps the SDK disabled through the restart, so events are not sent.
        server.setAppConfig(APP_KEY, "{\"all_stop\": 1}");
        CountDownLatch restarted = new CountDownLatch(1);
        CoreWrapper.restartSDK(null, restarted::countDown, null);
        assertTrue(restarted.await(20, TimeUnit.SECONDS));
        idle();
        CoreWrapper.event("ignored");
        idle();
        assertTrue(SdkController.getInstance().abxContext instanceof DisabledSdkContext);
        assertEquals(List.of(), server.events());
    }
}
