package io.selvedex.sdk.domain.model;

/**
 * Where the SDK stands after a user-data delete or a restart, and whether the server has
 * confirmed it.
 */
public enum SdkState {
    DELETE_SYNCED, DELETE_NOT_SYNCED, INIT_RESTART_NOT_SYNCED, RESTART_SYNCED
}
