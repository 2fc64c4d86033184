/*
 * Names each way an action-history operation can fail and pairs it with a readable message.
 * getError builds an Error through Error.of, carrying that message for callers that expect a
 * result.
 */
package io.selvedex.sdk.domain.model;

public enum ActionHistoryError {
    NO_APPKEY_ERROR("No app key is stored."),
    NULL_ID_ERROR("No ADID or user id is available."),
    SQLITE_QUERY_ERROR("The action history database query failed."),
    NO_JSON_VALUE_ERROR("The action history JSON is missing."),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("The action history request could not be built."),
    DELETE_REMOTE_DB_FAIL_ERROR("The server did not delete the action history."),
    NULL_RESPONSE_ERROR("The server sent no action history response."),
    SYNC_SERVER_ERROR("The action history sync with the server failed.");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Generic in T, so one constant can fill a result of any payload type.
     */
    public <T> Error<T> getError() {
        return Error.of(errorMessage);
    }
}
