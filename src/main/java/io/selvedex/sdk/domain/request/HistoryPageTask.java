/*
 * Immutable parameter object with no methods for a page of action history. skip and limit pick the
 * window, actionTypes filters it, and callback is typed to take a Result holding a list of
 * ActionHistory.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

public final class HistoryPageTask {
    public final DomainRepository service;
    public final int skip;
    public final int limit;
    public final List<String> actionTypes;
    public final Completion<Result<List<ActionHistory>>> callback;

    public HistoryPageTask(DomainRepository service, int skip, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> callback) {
        this.service = service;
        this.skip = skip;
        this.limit = limit;
        this.actionTypes = actionTypes;
        this.callback = callback;
    }
}
