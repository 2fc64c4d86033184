/*
 * Declares a fetch for a DataResponse whose outcome arrives through FetchCallback's success or
 * failure method.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.DataResponse;

public interface ResponseFetcher {
    void fetch(DataResponse response, FetchCallback callback);

    interface FetchCallback {
        void onSuccess(DataResponse response);

        void onFailure(DataResponse response);
    }
}
