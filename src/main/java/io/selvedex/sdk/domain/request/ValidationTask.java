/*
 * Passes an ActionCheck to the repository's applyUserPropertyChanges and returns its result as a
 * Boolean, adding no checks of its own.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.ActionCheck;

public final class ValidationTask {
    private DomainRepository service;

    public ValidationTask(DomainRepository service) {
        this.service = service;
    }

    public final Boolean validate(ActionCheck check) {
        return service.applyUserPropertyChanges(check);
    }
}
