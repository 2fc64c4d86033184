/*
 * Immutable parameter object with no methods. It bundles a repository, a key, an id type and a
 * list of keys with a completion typed to take a Result holding a list of ActionHistory, so all
 * work happens in code that reads these fields.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

public final class ActionHistoryQueryTask {
    public final DomainRepository service;
    public final String key;
    public final ActionHistoryIdType idType;
    public final List<String> keys;
    public final Completion<Result<List<ActionHistory>>> callback;

    public ActionHistoryQueryTask(DomainRepository service, String key, ActionHistoryIdType idType, List<String> keys, Completion<Result<List<ActionHistory>>> callback) {
        this.service = service;
        this.key = key;
        this.idType = idType;
        this.keys = keys;
        this.callback = callback;
    }
}
