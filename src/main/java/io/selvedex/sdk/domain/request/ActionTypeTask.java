/*
 * Immutable parameter object with no methods, bundling a repository and a list of action types
 * with a completion typed to take a Result holding a list of ActionHistory.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

public final class ActionTypeTask {
    public final DomainRepository service;
    public final List<String> actionTypes;
    public final Completion<Result<List<ActionHistory>>> callback;

    public ActionTypeTask(DomainRepository service, List<String> actionTypes, Completion<Result<List<ActionHistory>>> callback) {
        this.service = service;
        this.actionTypes = actionTypes;
        this.callback = callback;
    }
}
