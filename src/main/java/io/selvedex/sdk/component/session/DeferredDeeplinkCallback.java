/*
 * Receives the result of the deferred deeplink request. A failure is only logged with its response
 * code, while a successful body is handed to the DeeplinkDispatcher singleton by posting a
 * DeeplinkDispatchTask to its handler.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.DeeplinkDispatcher;
import io.selvedex.sdk.component.DeeplinkDispatchTask;
import io.selvedex.sdk.network.ApiConnectionManager;

/**
 * Callback for the deferred deeplink request.
 */
public final class DeferredDeeplinkCallback implements ApiConnectionManager.ResponseCallback {

    InstallInfoCollector collector;

    public DeferredDeeplinkCallback(InstallInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onError(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !!".concat(" "), true);
        AbxLog.d("DeferredDeeplink responseCode : ".concat(String.valueOf(responseCode)), true);
    }

    @Override
    public void onSuccess(String responseBody, int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !!".concat(" ").concat(String.valueOf(responseBody)), true);
        DeeplinkDispatcher deeplinkDispatcher = DeeplinkDispatcher.InstanceHolder.getInstance();
        // Posting moves the dispatch off this network callback and onto the handler's thread, with
        // the raw response body as the payload.
        deeplinkDispatcher.handler.post(new DeeplinkDispatchTask(deeplinkDispatcher, responseBody));
    }
}
