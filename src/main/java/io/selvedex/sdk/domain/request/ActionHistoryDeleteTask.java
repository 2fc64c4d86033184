package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Names an action-history owner by key and id type, so the repository can delete all its entries.
 */
public final class ActionHistoryDeleteTask {
    public final DomainRepository service;
    public final String key;
    public final ActionHistoryIdType idType;
    public final Completion<Result<Empty>> callback;

    public ActionHistoryDeleteTask(DomainRepository service, String key, ActionHistoryIdType idType, Completion<Result<Empty>> callback) {
        this.service = service;
        this.key = key;
        // The id type chooses how the key is read, so a key of one type must not be sent with the
        // other.
        this.idType = idType;
        this.callback = callback;
    }
}
