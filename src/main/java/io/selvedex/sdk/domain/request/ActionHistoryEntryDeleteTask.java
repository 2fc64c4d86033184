/*
 * Carries data only. Public final fields hold the repository, the entry's key, history id and
 * timestamp, and a completion typed to take a Result of Empty. It has no methods, so any deletion
 * happens in code that reads these fields.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Names one action-history entry by key, history id and timestamp, so the repository can delete it.
 */
public final class ActionHistoryEntryDeleteTask {
    public final DomainRepository service;
    public final String key;
    public final String historyId;
    public final long timestamp;
    public final Completion<Result<Empty>> callback;

    public ActionHistoryEntryDeleteTask(DomainRepository service, String key, String historyId, long timestamp, Completion<Result<Empty>> callback) {
        this.service = service;
        this.key = key;
        this.historyId = historyId;
        this.timestamp = timestamp;
        this.callback = callback;
    }
}
