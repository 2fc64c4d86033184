/*
 * Carries the fields of one erasure request and implements ApiRequest, so its path is ERASURE_PATH
 * and the inherited getUrl appends that path to the API base URL. getJson maps each field to its
 * snake_case OpenGDPR key in a single object.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GDPR erasure request in the OpenGDPR request form.
 */
public final class ErasureRequest implements ApiRequest {
    private final String requestId;
    private final String requestType;
    private final String submittedTime;
    private final JSONArray identities;
    private final String apiVersion;
    private final String propertyId;
    private final JSONObject extensions;

    public ErasureRequest(String requestId, String requestType, String submittedTime, JSONArray identities,
            String apiVersion, String propertyId, JSONObject extensions) {
        this.requestId = requestId;
        this.requestType = requestType;
        this.submittedTime = submittedTime;
        this.identities = identities;
        this.apiVersion = apiVersion;
        this.propertyId = propertyId;
        this.extensions = extensions;
    }

    @Override
    public String getPath() {
        return ApiEndpoints.ERASURE_PATH;
    }

    @Override
    public JSONObject getJson() {
        try {
            // identities and extensions are put in as given; a null field leaves its key out,
            // because put with a null value removes the key.
            return new JSONObject().put("subject_request_id", requestId).put("subject_request_type", requestType)
                    .put("submitted_time", submittedTime).put("subject_identities", identities)
                    .put("api_version", apiVersion).put("property_id", propertyId).put("extensions", extensions);
        } catch (JSONException exception) {
            // put declares the checked JSONException, which ApiRequest.getJson does not allow, so
            // it is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }
}
