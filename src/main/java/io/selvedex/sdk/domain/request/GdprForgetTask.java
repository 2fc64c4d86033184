package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Defers a GDPR forget-me request until run() is called.
 */
public final class GdprForgetTask {
    private DomainRepository service;

    public GdprForgetTask(DomainRepository service) {
        this.service = service;
    }

    /**
     * Always returns null; its own outcome is not reported here.
     */
    public final Void run() {
        service.requestGdprForget();
        return null;
    }
}
