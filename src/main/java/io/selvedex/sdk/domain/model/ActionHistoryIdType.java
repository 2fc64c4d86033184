package io.selvedex.sdk.domain.model;

/**
 * Which id names the user in action-history requests.
 */
public enum ActionHistoryIdType {
    ADID, USER_ID
}
