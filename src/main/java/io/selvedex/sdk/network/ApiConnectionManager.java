/*
 * Runs an HttpRequest and turns its outcome into either a returned Result or calls on a
 * ResponseCallback. parseResult is a static one-shot that maps the status to Success or Error.
 * send reports through listener, and for a 404, a 5xx, or a 2xx whose body is a null deeplink it
 * re-sends the same request through scheduleRetry after ten seconds. retryCount and retryTimer are
 * per-instance state shared by send and scheduleRetry, so retries are counted per manager and not
 * per request. A 400 marks the app key invalid and disables the SDK.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public final class ApiConnectionManager {
    /**
     * Defaults to a callback that ignores both events, so send can report without a null check.
     */
    public ResponseCallback listener = new NoOpCallback();

    /**
     * Counts retries already fired and is not reset in this class, so one manager's three retries
     * are spent across all of its send calls.
     */
    int retryCount = 0;

    private Timer retryTimer;

    public ApiConnectionManager() {
    }

    public ApiConnectionManager(ResponseCallback responseCallback) {
        this.listener = responseCallback;
    }

    /**
     * Unlike send, this never retries and never calls listener. An exception from execute becomes
     * Error.of(exception), a 2xx becomes Success with the code and body, and any other status
     * becomes Error.of(body).
     */
    public static Result<ApiResult> parseResult(HttpRequest httpClient) {
        String result;
        try {
            result = httpClient.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return Error.of(e);
        }

        if (httpClient.isSuccess()) {
            return Success.of(new ApiResult(httpClient.responseCode, result));
        }

        // 404 and 5xx set the shared appKeyInvalid flag but leave the SDK enabled.
        if (httpClient.isNotFoundOrServerError()) {
            AppState.Instance.getInstance().appKeyInvalid.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + result, true);
            return Error.of(result);
        } else if (httpClient.isBadRequest()) {
            AppState.Instance.getInstance().appKeyInvalid.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + result, true);
            AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
            // Only a 400 goes this far: the whole SDK is turned off through SdkController.
            SdkController.getInstance().disableSdk("SelvedexAllStop");
            return Error.of(result);
        } else
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
        return Error.of(result);
    }

    private void scheduleRetry(HttpRequest httpClient) {
        // The limit is checked before anything is scheduled. For example, if the first send fails,
        // retries 1, 2 and 3 run ten seconds apart, and the fourth failure lands here and reports
        // the last response code through onError.
        if (retryCount >= 3) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
            listener.onError(httpClient.responseCode);
            return;
        }
        // Each attempt gets a new Timer, and so a new thread, and the field is overwritten with
        // it.
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends this timer's thread once its one retry runs.
                retryTimer.cancel();
                AbxLog.d("ApiConnectionManager retry : (" + (retryCount + 1) + "/3)", true);
                // The count goes up before send so the nested call sees it, and the retry runs on
                // the timer thread, not on the caller's.
                retryCount++;
                send(httpClient);
            }
        }, 10000);
    }

    /**
     * An exception from execute is only logged, so in that case listener gets neither onSuccess
     * nor onError and no retry is scheduled.
     */
    public final void send(HttpRequest httpClient) {
        String result;
        try {
            result = httpClient.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }

        if (httpClient.isSuccess()) {
            // A 2xx whose body is exactly {"deeplink":null} is handled like a failure and retried.
            // After three retries it ends in onError with a 2xx code.
            if (result != null && result.equals("{\"deeplink\":null}")) {
                scheduleRetry(httpClient);
            } else {
                listener.onSuccess(result, httpClient.responseCode);
            }
        } else {
            if (httpClient.isNotFoundOrServerError()) {
                AppState.Instance.getInstance().appKeyInvalid.getAndSet(true);
                AbxLog.w("Warning!! :: wrong appkey : " + result, true);
                scheduleRetry(httpClient);
            } else if (httpClient.isBadRequest()) {
                AppState.Instance.getInstance().appKeyInvalid.getAndSet(true);
                AbxLog.w("Warning!! :: Appkey is not valid. " + result, true);
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
                SdkController.getInstance().disableSdk("SelvedexAllStop");
                listener.onError(httpClient.responseCode);
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
                listener.onError(httpClient.responseCode);
            }
        }
    }

    /**
     * Status code and body of a 2xx response, as parseResult wraps them.
     */
    public static final class ApiResult {
        public final String body;
        public final int statusCode;

        public ApiResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * onError receives only the HTTP status; the response body is not passed on.
     */
    public interface ResponseCallback {
        void onSuccess(String responseString, int responseCode);

        void onError(int responseCode);
    }

    static final class NoOpCallback implements ResponseCallback {
        @Override
        public void onSuccess(String json, int responseCode) {

        }

        @Override
        public void onError(int responseCode) {
        }
    }
}
