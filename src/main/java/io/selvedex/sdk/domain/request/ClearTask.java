package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Defers a repository clear until run() is called.
 */
public final class ClearTask {
    private DomainRepository service;

    public ClearTask(DomainRepository service) {
        this.service = service;
    }

    /**
     * Void allows only null, so the return exists solely to fit a value-returning signature.
     */
    public final Void run() {
        service.dismissDialog();
        return null;
    }
}
