package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the app's in-app messages; the checksum of the set last stored lets the server answer
 * "unchanged" without the messages.
 */
public final class InAppMessageRequest implements ApiRequest {
    private final CommonInfo common;
    private final String checksum;

    public InAppMessageRequest(CommonInfo common, String checksum) {
        this.common = common;
        this.checksum = checksum;
    }

    @Override
    public final String getPath() {
        return ApiEndpoints.IN_APP_MESSAGE_PATH;
    }

    @Override
    public final JSONObject getJson() {
        try {
            return new JSONObject().put("common", this.common.getJson()).put("checksum", this.checksum);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
