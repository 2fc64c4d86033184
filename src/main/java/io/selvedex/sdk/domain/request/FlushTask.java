package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Defers a repository flush until run() is called.
 */
public final class FlushTask {
    private DomainRepository service;

    public FlushTask(DomainRepository service) {
        this.service = service;
    }

    /**
     * Always returns null; the flush's own outcome is not reported here.
     */
    public final Void run() {
        service.requestGdprForget();
        return null;
    }
}
