package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONObject;

/**
 * A request to the analytics API: its path under the API base URL and its JSON body.
 */
public interface ApiRequest {
    String getPath();

    JSONObject getJson();

    default String getUrl() {
        return ApiEndpoints.baseUrl + getPath();
    }
}
