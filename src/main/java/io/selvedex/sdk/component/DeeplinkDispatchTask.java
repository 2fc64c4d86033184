/*
 * Parses the body as JSON on whichever thread runs the task and calls each observer in the
 * dispatcher's list directly, in list order; it does not post to the dispatcher's handler itself.
 * A body that is not valid JSON is logged, and no observer is called.
 */
package io.selvedex.sdk.component;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads "deeplink" from a deferred-deeplink response body and passes it to every observer. A body
 * without one notifies nobody.
 */
public final class DeeplinkDispatchTask implements Runnable {
    private final DeeplinkDispatcher dispatcher;
    private final String responseBody;

    public DeeplinkDispatchTask(DeeplinkDispatcher dispatcher, String responseBody) {
        this.dispatcher = dispatcher;
        this.responseBody = responseBody;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject(responseBody);
            // isNull is true for both a missing key and a JSON null, and the isEmpty check treats
            // "" as absent too.
            if (body.isNull("deeplink") || body.getString("deeplink").isEmpty()) {
                return;
            }
            String deeplink = body.getString("deeplink");
            for (IObserver<String> observer : dispatcher.observers) {
                observer.update(deeplink);
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
