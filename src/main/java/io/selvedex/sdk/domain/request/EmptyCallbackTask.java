/*
 * Immutable pair of a repository and a completion typed to take a Result of Empty; it has no
 * methods of its own.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

public final class EmptyCallbackTask {
    public final DomainRepository service;
    public final Completion<Result<Empty>> callback;

    public EmptyCallbackTask(DomainRepository service, Completion<Result<Empty>> callback) {
        this.service = service;
        this.callback = callback;
    }
}
