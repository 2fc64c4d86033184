package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * service is public and non-final, so it can be reassigned by any caller.
 */
public final class PendingHolder {
    public DomainRepository service;

    public PendingHolder(DomainRepository service) {
        this.service = service;
    }
}
