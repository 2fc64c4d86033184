package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Defers dismissing the shown in-app message until run() is called.
 */
public final class DismissDialogTask {
    private DomainRepository service;

    public DismissDialogTask(DomainRepository service) {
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
